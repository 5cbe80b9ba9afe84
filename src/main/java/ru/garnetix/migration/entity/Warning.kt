package ru.garnetix.migration.entity

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** A server warning about the held record [id]. */
@Parcelize
class Warning(
    var id: Long = 0,
    var warning: String = ""
) : Parcelable
