package ru.garnetix.listener

/** The day picked in CalendarDialog, in milliseconds. */
fun interface SelectDateListener {
    fun onDateSelected(millis: Long)
}
