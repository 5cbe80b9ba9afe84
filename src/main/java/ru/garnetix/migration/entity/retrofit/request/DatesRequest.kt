package ru.garnetix.migration.entity.retrofit.request

import ru.garnetix.migration.entity.Entry

/** The days (with their parts of the day) on which the entries fit at one time. */
class DatesRequest(entries: ArrayList<Entry>, companyId: Int, discountId: Int) : HashMap<String, String>() {
    init {
        putEntries(entries)
        put("company", companyId.toString())
        put("discount", discountId.toString())
    }
}
