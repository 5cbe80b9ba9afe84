package ru.garnetix.listener.company

import ru.garnetix.listener.dashboard.DashboardEvent

/**
 * A widget row was tapped: id is a worker, service or template id, or an index; tag names the widget.
 */
fun interface ItemClickListener : DashboardEvent {
    fun onItemClicked(id: Int, tag: String?)
}
