/*
 * A tapped entry passes the whole CompanyShort, not just its id.
 */
package ru.garnetix.listener.dashboard

import ru.garnetix.migration.entity.retrofit.response.CompanyShort

fun interface EntryClickListener : DashboardEvent {
    fun onEntryClicked(company: CompanyShort)
}
