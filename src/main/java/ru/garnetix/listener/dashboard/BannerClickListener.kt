/*
 * A tapped banner's link, passed among the widgets' DashboardEvent callbacks.
 */
package ru.garnetix.listener.dashboard

fun interface BannerClickListener : DashboardEvent {
    fun onBannerClicked(link: String)
}
