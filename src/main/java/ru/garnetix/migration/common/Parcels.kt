/*
 * Extension readers that call the class-checked getters on API 33 and up and the deprecated
 * untyped getters below it, where clazz is unused; the colour and drawable helpers go through
 * ContextCompat.
 */
package ru.garnetix.migration.common

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

// Typed parcel reads for every API level. The names are swapped relative to Android's own
// (Intent.getParcelable... / Bundle.getParcelableExtra...), so API 33 members don't shadow them.

fun <T : Parcelable> Intent.getParcelable(key: String, clazz: Class<T>): T? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getParcelableExtra(key, clazz)
    else @Suppress("DEPRECATION") getParcelableExtra(key)

/**
 * The same API switch for a list of parcelables in an Intent's extras.
 */
fun <T : Parcelable> Intent.getParcelableArrayList(key: String, clazz: Class<T>): ArrayList<T>? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getParcelableArrayListExtra(key, clazz)
    else @Suppress("DEPRECATION") getParcelableArrayListExtra(key)

/**
 * The Bundle counterpart; a missing key yields null on every API level.
 */
fun <T : Parcelable> Bundle.getParcelableExtra(key: String, clazz: Class<T>): T? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getParcelable(key, clazz)
    else @Suppress("DEPRECATION") getParcelable(key)

fun <T : Parcelable> Bundle.getParcelableArrayListExtra(key: String, clazz: Class<T>): ArrayList<T>? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getParcelableArrayList(key, clazz)
    else @Suppress("DEPRECATION") getParcelableArrayList(key)

/**
 * Resolves a colour resource to its ARGB int through ContextCompat.
 */
fun Context.getClr(@ColorRes id: Int): Int = ContextCompat.getColor(this, id)

/**
 * Loads the drawable through ContextCompat; callers must handle null.
 */
fun Context.getDrwbl(@DrawableRes id: Int): Drawable? = ContextCompat.getDrawable(this, id)
