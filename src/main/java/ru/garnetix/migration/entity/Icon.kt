package ru.garnetix.migration.entity

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** A service icon. */
@Parcelize
class Icon(
    var small: String? = null,
    var medium: String? = null
) : Parcelable
