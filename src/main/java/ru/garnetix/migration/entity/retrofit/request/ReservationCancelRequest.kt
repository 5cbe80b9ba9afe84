package ru.garnetix.migration.entity.retrofit.request

/** Releases held records: ids (comma-separated) and company. */
class ReservationCancelRequest(ids: ArrayList<Long>, companyId: Int) : HashMap<String, String>() {
    init {
        put("ids", ids.joinToString(","))
        put("company", companyId.toString())
    }
}
