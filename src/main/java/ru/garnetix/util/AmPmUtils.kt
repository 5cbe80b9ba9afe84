package ru.garnetix.util

import java.text.SimpleDateFormat
import java.util.Locale

/** Converts times between "h:mm AM" and "HH:mm"; a value already in 24-hour form is kept. */
object AmPmUtils {

    @JvmStatic
    fun convertFromAmPm(time: String?): String {
        if (time == null) return ""
        val upper = time.trim().uppercase(Locale.US)
        if (!upper.endsWith("AM") && !upper.endsWith("PM")) return time
        val date = SimpleDateFormat("h:mm a", Locale.US).parse(upper) ?: return time
        return SimpleDateFormat("HH:mm", Locale.US).format(date)
    }

    @JvmStatic
    fun convertToAmPm(time: String): String {
        val date = SimpleDateFormat("HH:mm", Locale.US).parse(time) ?: return time
        return SimpleDateFormat("h:mm a", Locale.US).format(date)
    }
}
