package ru.garnetix.migration.entity.retrofit.request

/** A page of the changelog; with [version], only the releases newer than it. */
class HistoryVersionsRequest(limit: Int, offset: Int, version: String?) : HashMap<String, String>() {
    init {
        put("limit", limit.toString())
        put("offset", offset.toString())
        // A query map may hold no null value, so a missing version is left out.
        if (version != null) put("version", version)
    }
}
