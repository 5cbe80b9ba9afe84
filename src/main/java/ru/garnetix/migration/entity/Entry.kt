package ru.garnetix.migration.entity

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * One appointment: services with one worker at one time. While booking, [id] is the held record
 * (0 = not held) and [timeBegin]/[timeEnd] are "yyyy-MM-dd HH:mm"; in the entries list the
 * server fills the display fields and the times in milliseconds.
 */
@Parcelize
class Entry(
    var id: Long = 0,
    var workerId: Int = 0,
    var services: List<Service> = ArrayList(),
    var timeBegin: String? = null,
    var timeEnd: String? = null,
    var millisStart: Long = 0,
    var millisEnd: Long = 0,
    var comment: String? = null,
    var company: Company? = null,
    var serviceName: String? = null,
    var workerImage: String? = null,
    var workerName: String? = null,
    var master: Master? = null,
    var currency: Currency? = null,
    var warning: String? = null,
    var isDeleted: Boolean = false,
    var isGroup: Boolean = false,
    var rule: Boolean = false,
    var rules: ArrayList<String>? = null
) : Parcelable {

    /** The length in minutes. */
    fun calculateLength(): Int = ((millisEnd - millisStart) / 60000).toInt()
}
