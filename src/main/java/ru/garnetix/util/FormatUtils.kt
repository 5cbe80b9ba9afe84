package ru.garnetix.util

object FormatUtils {

    /** A phone as shown: "79991234567" becomes "+7 (999) 123-45-67"; other lengths stay as they are. */
    @JvmStatic
    fun getUIPhone(phone: String): String {
        val digits = phone.filter { it.isDigit() }
        if (digits.length != 11) return phone
        return "+${digits[0]} (${digits.substring(1, 4)}) ${digits.substring(4, 7)}-${digits.substring(7, 9)}-${digits.substring(9)}"
    }
}
