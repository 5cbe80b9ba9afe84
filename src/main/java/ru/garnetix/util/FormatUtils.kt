package ru.garnetix.util

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Number formats of the screens.
 */
object FormatUtils {

    /** An amount with at most two decimals and a space between thousands: 1500.5 -> "1 500.5". */
    @JvmStatic
    fun getDecimalFormat(value: Double): String =
        DecimalFormat("#,##0.##", DecimalFormatSymbols(Locale.US).apply { groupingSeparator = ' ' }).format(value)
}
