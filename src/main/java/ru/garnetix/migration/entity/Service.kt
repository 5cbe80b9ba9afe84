package ru.garnetix.migration.entity

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A service of a company. [time] is its length in minutes; [price] and [discountPrice] come as
 * display text; [workerIDs] are the workers chosen for it while booking.
 */
@Parcelize
class Service(
    var id: Int = 0,
    var name: String? = null,
    var price: String? = null,
    var discountPrice: String? = null,
    var cost: Double = 0.0,
    var floating: Boolean = false,
    var time: Int = 0,
    var icon: Icon? = null,
    var gallery: ArrayList<Image>? = null,
    var workerIDs: ArrayList<Int> = ArrayList()
) : Parcelable {

    fun hasDiscount(): Boolean = !discountPrice.isNullOrEmpty() && discountPrice != price
}
