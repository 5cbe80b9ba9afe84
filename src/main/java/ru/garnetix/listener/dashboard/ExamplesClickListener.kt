/*
 * An examples tap with no arguments, carried among the DashboardEvent callbacks.
 */
package ru.garnetix.listener.dashboard

fun interface ExamplesClickListener : DashboardEvent {
    fun onExamplesClick()
}
