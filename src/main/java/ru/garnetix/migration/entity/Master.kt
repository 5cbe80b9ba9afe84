package ru.garnetix.migration.entity

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** The worker of an entry, as the entries list shows it. */
@Parcelize
class Master(
    var id: Int = 0,
    var name: String? = null
) : Parcelable
