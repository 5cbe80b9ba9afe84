package ru.garnetix.util

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

object FormatUtils {

    /** A number with spaces between thousands and at most two decimals: 12 345.5 */
    @JvmStatic
    fun getDecimalFormat(value: Double): String =
        DecimalFormat("#,##0.##", DecimalFormatSymbols(Locale.US).apply { groupingSeparator = ' ' }).format(value)

    /** A price: whole amounts without decimals. */
    @JvmStatic
    fun getMoneyValue(value: Double): String = getDecimalFormat(value)

    /** A phone number as people write it: +7 (999) 123-45-67 for 11 digits, else as given. */
    @JvmStatic
    fun getUIPhone(phone: String): String {
        val digits = phone.filter { it.isDigit() }
        if (digits.length != 11) return phone
        return "+${digits[0]} (${digits.substring(1, 4)}) ${digits.substring(4, 7)}-${digits.substring(7, 9)}-${digits.substring(9)}"
    }
}
