/*
 * Callbacks on the confirm screen's view: show the bookings, and report a created entry.
 */
package ru.garnetix.fragment.groupService.confirmGroupServiceEntry

import ru.garnetix.migration.common.core.BaseView
import ru.garnetix.migration.entity.groupservice.Booking

interface ConfirmGroupServiceEntryView : BaseView {
    fun updateView(bookings: List<Booking>)
    fun entrySuccessCreated()
}
