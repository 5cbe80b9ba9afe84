package ru.garnetix.util

import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import ru.garnetix.Garnetix
import ru.garnetix.R

/**
 * Dates as the server sends them ("yyyy-MM-dd", "HH:mm", "yyyy-MM-dd HH:mm") and as the screens
 * show them.
 */
object DateUtil {

    private fun format(pattern: String) = SimpleDateFormat(pattern, Locale.getDefault())

    /** "yyyy-MM-dd" of a moment. */
    @JvmStatic
    fun createDate(millis: Long): String = format("yyyy-MM-dd").format(millis)

    /** The moment of a day and a time of day. */
    @JvmStatic
    fun createDateTime(date: String, time: String): Long = getMillisWithTime("$date $time")

    @JvmStatic
    fun getMillis(date: String): Long = format("yyyy-MM-dd").parse(date)!!.time

    @JvmStatic
    fun getMillisWithTime(dateTime: String?): Long =
        dateTime?.let { runCatching { format("yyyy-MM-dd HH:mm").parse(it)!!.time }.getOrNull() } ?: 0L

    /** "yyyy-MM-dd HH:mm" of a moment. */
    @JvmStatic
    fun formatDateTime(millis: Long): String = format("yyyy-MM-dd HH:mm").format(millis)

    /** A day for a list or a tab: "Thu, 17 Dec". */
    @JvmStatic
    fun formatDay(millis: Long): String = format("EEE, d MMM").format(millis)

    /** "17 December 2026" */
    @JvmStatic
    fun createUIDate(millis: Long): String = format("d MMMM yyyy").format(millis)

    /** "17 December, 10:00 - 11:30" */
    @JvmStatic
    fun formatDateForEntry(start: Long, end: Long): CharSequence =
        format("d MMMM, HH:mm").format(start) + " - " + format("HH:mm").format(end)

    /** As above, with the length: "17 December, 10:00 - 11:30 (1 h 30 min)" */
    @JvmStatic
    fun formatDateForEntry(start: Long, end: Long, length: Int): CharSequence =
        "${formatDateForEntry(start, end)} (${getUiTime(length, true)})"

    /** A length in minutes: "1 h 30 min", or "1:30" when not [full]. */
    @JvmStatic
    fun getUiTime(minutes: Int, full: Boolean = false): String {
        val h = minutes / 60
        val m = minutes % 60
        if (!full) return String.format(Locale.US, "%d:%02d", h, m)
        return when {
            h == 0 -> Garnetix.getStr(R.string.time_minutes, m)
            m == 0 -> Garnetix.getStr(R.string.time_hours, h)
            else -> Garnetix.getStr(R.string.time_hours_minutes, h, m)
        }
    }

    /** Calendar's day of week (Calendar.SUNDAY..SATURDAY) of a moment. */
    @JvmStatic
    fun getWeekDayFromDate(millis: Long): Int = Calendar.getInstance().apply { timeInMillis = millis }.get(Calendar.DAY_OF_WEEK)

    @JvmStatic
    fun getDayName(dayOfWeek: Int): String = DateFormatSymbols.getInstance().shortWeekdays[dayOfWeek]

    /** The month (1-12) of "yyyy-MM-dd" or "yyyy-MM". */
    @JvmStatic
    fun getMonthFromMonthDate(date: String): Int = date.split("-")[1].toInt()

    /** The name of a month, 0 = January. */
    @JvmStatic
    fun getMonth(month: Int): String = DateFormatSymbols.getInstance().months[month]
}
