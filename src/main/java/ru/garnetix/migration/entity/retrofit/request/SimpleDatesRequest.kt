package ru.garnetix.migration.entity.retrofit.request

import ru.garnetix.migration.entity.MultiEntry

/** The days with free time for a visit, with [workerId] (0 = any worker). */
class SimpleDatesRequest(entry: MultiEntry, workerId: Int, discountId: Int, companyId: Int) : HashMap<String, String>() {
    init {
        putEntries(entry.entries)
        put("worker", workerId.toString())
        put("discount", discountId.toString())
        put("company", companyId.toString())
    }
}
