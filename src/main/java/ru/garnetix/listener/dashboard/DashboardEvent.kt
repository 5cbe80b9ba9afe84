package ru.garnetix.listener.dashboard

/**
 * Marker of the callbacks handed to the widget factories; each widget picks the ones it needs by type.
 */
interface DashboardEvent
