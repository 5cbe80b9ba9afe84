package ru.garnetix.util

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import kotlin.math.abs
import kotlin.random.Random

object ColorUtils {

    private val palette = intArrayOf(
        0xFFE57373.toInt(), 0xFFF06292.toInt(), 0xFFBA68C8.toInt(), 0xFF7986CB.toInt(),
        0xFF4FC3F7.toInt(), 0xFF4DB6AC.toInt(), 0xFFAED581.toInt(), 0xFFFFB74D.toInt()
    )

    /**
     * A circle whose colour is picked from a fixed palette by the id, so one dialog always gets
     * the same colour.
     */
    @JvmStatic
    fun createFixedBackground(id: Int): Drawable = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(palette[abs(id % palette.size)])
    }

    /**
     * A positive random number, used for local message ids and cache file names.
     */
    @JvmStatic
    fun createRandomID(): Int = Random.nextInt(1, Int.MAX_VALUE)
}
