package ru.garnetix.migration.entity.retrofit.request

import ru.garnetix.util.Paging

/** A page of examples of work, of one company (0 = all) and only the liked ones when [favorite]. */
class ExamplesRequest(paging: Paging, company: Int, favorite: Boolean) : HashMap<String, String>() {
    init {
        put("limit", paging.limit.toString())
        put("offset", paging.offset.toString())
        put("company", company.toString())
        put("favorite", flag(favorite))
    }
}
