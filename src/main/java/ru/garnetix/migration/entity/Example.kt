package ru.garnetix.migration.entity

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** An example of work: a photo by a worker of a company, which clients can like. */
@Parcelize
class Example(
    var id: Int = 0,
    var image: String? = null,
    var workerId: Int = 0,
    var companyId: Int = 0,
    var companyName: String? = null,
    var companyIcon: String? = null,
    var address: String? = null,
    var isFreelancer: Boolean = false,
    var isFavorite: Boolean = false,
    var favoritesCount: Int = 0
) : Parcelable {

    /** Moves the like counter by [delta] (+1 or -1). */
    fun addCount(delta: Int) {
        favoritesCount += delta
    }
}
