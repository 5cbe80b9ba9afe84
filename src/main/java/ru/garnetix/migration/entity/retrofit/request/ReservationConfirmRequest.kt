package ru.garnetix.migration.entity.retrofit.request

import ru.garnetix.migration.entity.MultiEntry

/** Turns the held records into bookings: ids[i] and comments[i] per entry, and company. */
class ReservationConfirmRequest(multiEntries: ArrayList<MultiEntry>, companyId: Int) : HashMap<String, String>() {
    init {
        put("company", companyId.toString())
        multiEntries.flatMap { it.entries }.forEachIndexed { i, entry ->
            put("ids[$i]", entry.id.toString())
            entry.comment?.let { put("comments[$i]", it) }
        }
    }
}
