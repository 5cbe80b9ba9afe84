package ru.garnetix.migration.entity

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** A review of a company; [my] marks the signed-in user's own. */
@Parcelize
class Review(
    var id: Int = 0,
    var rating: Int? = null,
    var text: String? = null,
    var userName: String? = null,
    var my: Boolean = false
) : Parcelable
