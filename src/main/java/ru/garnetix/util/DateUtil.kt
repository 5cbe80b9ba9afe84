package ru.garnetix.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import ru.garnetix.Garnetix
import ru.garnetix.R

/**
 * Dates as the server writes them: days "yyyy-MM-dd", times "HH:mm", start times
 * "yyyy-MM-dd HH:mm".
 */
object DateUtil {

    private const val DAY = "yyyy-MM-dd"
    private const val DAY_TIME = "yyyy-MM-dd HH:mm"

    private fun format(pattern: String) = SimpleDateFormat(pattern, Locale.US)

    @JvmStatic
    fun getMillis(day: String): Long = format(DAY).parse(day)?.time ?: 0L

    @JvmStatic
    fun createDate(millis: Long): String = format(DAY).format(millis)

    @JvmStatic
    fun createDateTime(date: String, time: String): Long = getMillisWithTime("$date $time")

    /** 0 for a null or unreadable value. */
    @JvmStatic
    fun getMillisWithTime(dateTime: String?): Long {
        if (dateTime == null) return 0L
        return try {
            format(DAY_TIME).parse(dateTime)?.time ?: 0L
        } catch (e: java.text.ParseException) {
            0L
        }
    }

    /** "yyyy-MM-dd HH:mm" of a time in milliseconds. */
    @JvmStatic
    fun formatDateTime(millis: Long): String = format(DAY_TIME).format(millis)

    /** A day for a list, e.g. "Mon, 21 Dec". */
    @JvmStatic
    fun formatDay(millis: Long): String = SimpleDateFormat("EEE, d MMM", Locale.getDefault()).format(millis)

    /** "Mon, 21 Dec, 10:00-11:30"; with no end the length in minutes gives it. */
    @JvmStatic
    @JvmOverloads
    fun formatDateForEntry(start: Long, end: Long, length: Int = 0): String {
        val finish = if (end > start) end else start + length * 60_000L
        return "${formatDay(start)}, ${format("HH:mm").format(start)}-${format("HH:mm").format(finish)}"
    }

    /** A length in minutes as "1 h 30 min"; the flag keeps a zero-minute part out. */
    @JvmStatic
    fun getUiTime(minutes: Int, short: Boolean): String {
        val h = minutes / 60
        val m = minutes % 60
        return when {
            h == 0 -> Garnetix.getStr(R.string.booking_minutes, m)
            m == 0 && short -> Garnetix.getStr(R.string.booking_hours, h)
            else -> Garnetix.getStr(R.string.booking_hours_minutes, h, m)
        }
    }

    /** Short day name and day of month for a tab, e.g. "Mon" and "21". */
    @JvmStatic
    fun dayName(millis: Long): String = SimpleDateFormat("EEE", Locale.getDefault()).format(millis)

    @JvmStatic
    fun dayOfMonth(millis: Long): String = Calendar.getInstance().apply { timeInMillis = millis }
        .get(Calendar.DAY_OF_MONTH).toString()
}
