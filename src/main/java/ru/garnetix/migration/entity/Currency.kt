package ru.garnetix.migration.entity

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** A currency: [abbr] as shown next to prices, [iso] as its ISO 4217 code. */
@Parcelize
class Currency(
    var abbr: String? = null,
    var iso: String? = null
) : Parcelable
