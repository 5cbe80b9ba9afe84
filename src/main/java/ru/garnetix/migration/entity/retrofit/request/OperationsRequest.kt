package ru.garnetix.migration.entity.retrofit.request

/** A page of the balance or bonus operations at the company [id]. */
class OperationsRequest(id: Int, limit: Int, offset: Int) : HashMap<String, String>() {
    init {
        put("id", id.toString())
        put("limit", limit.toString())
        put("offset", offset.toString())
    }
}
