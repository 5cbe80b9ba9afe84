package ru.garnetix.listener.company

import ru.garnetix.listener.dashboard.DashboardEvent

/** A link inside a widget was tapped. */
fun interface LinkClickListener : DashboardEvent {
    fun onLinkClick(url: String)
}
