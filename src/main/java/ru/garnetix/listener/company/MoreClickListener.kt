package ru.garnetix.listener.company

import ru.garnetix.listener.dashboard.DashboardEvent

/** The more button of the widget named by tag was tapped. */
fun interface MoreClickListener : DashboardEvent {
    fun onMoreClick(tag: String?)
}
