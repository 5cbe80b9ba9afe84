package ru.garnetix.migration.entity

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** The catalog filter; [isFilterChanged] tells whether it differs from the default. */
@Parcelize
class Filter(
    var isFilterChanged: Boolean = false
) : Parcelable
