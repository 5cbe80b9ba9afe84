/*
 * A tapped company, by id and a name that may be null.
 */
package ru.garnetix.listener.dashboard

fun interface CompanyClickListener : DashboardEvent {
    fun onCompanyClicked(id: Int, name: String?)
}
