package ru.garnetix.migration.entity

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** The catalog filter; [isFilterChanged] tells whether it differs from the default. */
@Parcelize
class Filter(
    var isFilterChanged: Boolean = false,
    var onlyVip: Boolean = false,
    var onlyWorkers: Boolean = false,
    var sort: Int = SORT_RATING
) : Parcelable {
    companion object {
        const val SORT_RATING = 0
        const val SORT_DISTANCE = 1
    }
}
