package ru.garnetix.migration.entity

import android.os.Parcelable

/** Anything the album can show: it needs the full-size link. */
interface ImageAdapter : Parcelable {
    val big: String?
}
