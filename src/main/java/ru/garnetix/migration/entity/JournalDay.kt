package ru.garnetix.migration.entity

import java.util.Calendar

/** A day shown in the booking calendar tabs; it keeps its own copy of the day, as callers reuse one Calendar. */
open class JournalDay(cal: Calendar) {
    val cal: Calendar = cal.clone() as Calendar
}
