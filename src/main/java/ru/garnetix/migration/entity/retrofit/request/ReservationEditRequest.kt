package ru.garnetix.migration.entity.retrofit.request

import ru.garnetix.migration.entity.Entry

/** Moves held entries to a new date and time, and to [workerId] when it is not 0. */
class ReservationEditRequest(
    date: String,
    time: String,
    entries: ArrayList<Entry>?,
    workerId: Int = 0
) : HashMap<String, String>() {
    init {
        put("date", date)
        put("time", time)
        putEntries(entries ?: emptyList())
        if (workerId != 0) put("worker", workerId.toString())
    }
}
