@file:JvmName("ParcelsPlain")

package ru.garnetix.migration.common

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Parcelable
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes

// Plain forms of helpers in Parcels.kt, as some callers write them. They share the JVM signatures
// of the extension forms, so they live apart.

fun <T : Parcelable> getParcelableExtra(bundle: Bundle, key: String, clazz: Class<T>): T? = bundle.getParcelableExtra(key, clazz)

fun <T : Parcelable> getParcelable(intent: Intent, key: String, clazz: Class<T>): T? = intent.getParcelable(key, clazz)

fun getClr(context: Context, @ColorRes id: Int): Int = context.getClr(id)

fun getDrwbl(context: Context, @DrawableRes id: Int): Drawable? = context.getDrwbl(id)
