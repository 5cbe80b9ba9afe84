@file:JvmName("ParcelCompat")

package ru.garnetix.migration.common

import android.os.Bundle
import android.os.Parcelable

/** The typed parcel of [bundle] under [key], on every API level. */
fun <T : Parcelable> getParcelableExtra(bundle: Bundle, key: String, clazz: Class<T>): T? = bundle.getParcelableExtra(key, clazz)
