package ru.garnetix.migration.entity.retrofit.request

/** A page of the companies with the given ids: ids (comma-separated), limit, offset. */
class CompaniesRequest(ids: List<Int>, limit: Int, offset: Int) : HashMap<String, String>() {
    init {
        put("ids", ids.joinToString(","))
        put("limit", limit.toString())
        put("offset", offset.toString())
    }
}
