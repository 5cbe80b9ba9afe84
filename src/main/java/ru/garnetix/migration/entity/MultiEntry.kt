package ru.garnetix.migration.entity

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * One visit being booked: the entries the client chose ([sources]) and their [copies] (the same
 * services booked again for more people). Indexes run over the sources, then the copies.
 * [timeBegin] is the visit's chosen start in milliseconds (0 = none); [mode] 1 = one time for all.
 */
@Parcelize
class MultiEntry(
    var sources: ArrayList<Entry> = ArrayList(),
    var copies: ArrayList<Entry> = ArrayList(),
    var company: Company? = null,
    var companyId: Int = 0,
    var discountId: Int = 0,
    var timeBegin: Long = 0,
    var timeEnd: Long = 0,
    var length: Int = 0,
    var time: String? = null,
    var isVisible: Boolean = true,
    var mode: Int = 0
) : Parcelable {

    /** All entries, sources first. */
    val entries: ArrayList<Entry>
        get() = ArrayList(sources + copies)

    fun allSize(): Int = sources.size + copies.size

    fun getEntryAt(i: Int): Entry? = if (i < sources.size) sources.getOrNull(i) else copies.getOrNull(i - sources.size)

    fun getWorkerIDAt(i: Int): Int = getEntryAt(i)?.workerId ?: 0

    fun removeEntryAt(pos: Int) {
        if (pos < sources.size) sources.removeAt(pos) else copies.removeAt(pos - sources.size)
    }

    /** Forgets the chosen time of the visit and of each entry. */
    fun clearTime() {
        timeBegin = 0
        timeEnd = 0
        time = null
        entries.forEach {
            it.timeBegin = null
            it.timeEnd = null
        }
    }
}
