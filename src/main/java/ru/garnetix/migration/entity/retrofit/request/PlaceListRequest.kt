package ru.garnetix.migration.entity.retrofit.request

/** The chosen sessions with their free places: company and bookings (comma-separated ids). */
class PlaceListRequest(companyId: Int, bookingIds: List<String>) : HashMap<String, String>() {
    init {
        put("company", companyId.toString())
        put("bookings", bookingIds.joinToString(","))
    }
}
