package ru.garnetix.migration.entity.groupservice

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A session of a group service from [time] to [timeTo] ("yyyy-MM-dd HH:mm"). [max] places,
 * [clientCount] taken, at most [limitCount] per client (0 = no cap); [placeCount] is the client's
 * choice.
 */
@Parcelize
class Booking(
    var id: String = "",
    var name: String? = null,
    var workerUsername: String? = null,
    var image: String? = null,
    var resourceTitle: String? = null,
    var time: String = "",
    var timeTo: String = "",
    var cost: Double? = null,
    var costFloating: Boolean? = null,
    var max: Int = 0,
    var clientCount: Int = 0,
    var limitCount: Int = 0,
    var placeCount: Int = 1
) : Parcelable {

    /** A session with no place cap. */
    fun limitless(): Boolean = max == 0
}
