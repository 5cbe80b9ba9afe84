/*
 * A certificates tap with no arguments; widgets find it as a DashboardEvent.
 */
package ru.garnetix.listener.dashboard

interface CertificatesClickListener : DashboardEvent {
    fun onCertificatesClick()
}
