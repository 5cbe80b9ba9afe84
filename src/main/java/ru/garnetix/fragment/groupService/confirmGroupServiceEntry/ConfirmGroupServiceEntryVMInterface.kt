/*
 * Declares loading places by booking ids, and confirming bookings keyed by id.
 */
package ru.garnetix.fragment.groupService.confirmGroupServiceEntry

interface ConfirmGroupServiceEntryVMInterface {
    fun getPlaceList(companyId: Int, bookingIds: List<String>)
    fun confirmGroupBooking(companyId: Int, bookings: Map<String, Int>)
}
