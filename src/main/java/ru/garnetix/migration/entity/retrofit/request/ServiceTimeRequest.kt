package ru.garnetix.migration.entity.retrofit.request

import ru.garnetix.migration.entity.Entry

/**
 * The free times on [date]: per worker for one entry (worker 0 = every worker who offers its
 * services), or the common times of several entries with their workers.
 */
class ServiceTimeRequest(entries: List<Entry>, date: String, workerId: Int, companyId: Int, discountId: Int) :
    HashMap<String, String>() {
    init {
        putEntries(entries)
        put("date", date)
        put("worker", workerId.toString())
        put("company", companyId.toString())
        put("discount", discountId.toString())
    }
}
