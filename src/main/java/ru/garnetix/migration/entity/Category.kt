package ru.garnetix.migration.entity

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** A catalog category. */
@Parcelize
class Category(
    var id: Int = 0,
    var name: String? = null
) : Parcelable
