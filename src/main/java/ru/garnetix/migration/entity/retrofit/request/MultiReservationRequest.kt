package ru.garnetix.migration.entity.retrofit.request

import ru.garnetix.migration.entity.Entry
import ru.garnetix.migration.entity.MultiEntry

/**
 * Holds a time: the body form carries the entries, date ("yyyy-MM-dd"), time ("HH:mm"), company
 * and discount; the query form carries the company and, when re-holding, the record.
 */
class MultiReservationRequest private constructor() : HashMap<String, String>() {

    constructor(entry: Entry, date: String, time: String, companyId: Int, discountId: Int) : this() {
        putEntries(listOf(entry))
        putCommon(date, time, companyId, discountId)
    }

    constructor(multiEntry: MultiEntry, date: String, time: String, companyId: Int, discountId: Int) : this() {
        putEntries(multiEntry.entries)
        putCommon(date, time, companyId, discountId)
    }

    constructor(companyId: Int) : this() {
        put("company", companyId.toString())
    }

    constructor(companyId: Int, recordId: Long) : this(companyId) {
        put("record", recordId.toString())
    }

    private fun putCommon(date: String, time: String, companyId: Int, discountId: Int) {
        put("date", date)
        put("time", time)
        put("company", companyId.toString())
        put("discount", discountId.toString())
    }
}
