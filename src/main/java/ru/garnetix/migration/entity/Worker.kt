package ru.garnetix.migration.entity

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** A worker (specialist) of a company. */
@Parcelize
class Worker(
    var id: Int = 0,
    var username: String? = null,
    var image: String? = null,
    var category: String? = null
) : Parcelable
