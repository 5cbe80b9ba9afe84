/*
 * A query map holding only paging: limit and offset, both always sent.
 */
package ru.garnetix.migration.entity.retrofit.request

/** A page of reviews. */
class ReviewsRequest(limit: Int, offset: Int) : HashMap<String, String>() {
    init {
        put("limit", limit.toString())
        put("offset", offset.toString())
    }
}
