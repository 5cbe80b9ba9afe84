package ru.garnetix.migration.entity.retrofit.request

/** The places taken per session: bookings[<session id>] = count. */
class GroupConfirmRequest(bookings: Map<String, Int>) : HashMap<String, String>() {
    init {
        bookings.forEach { (id, count) -> put("bookings[$id]", count.toString()) }
    }
}
