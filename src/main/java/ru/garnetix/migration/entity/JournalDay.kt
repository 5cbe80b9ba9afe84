package ru.garnetix.migration.entity

import java.util.Calendar

/** A day shown in the booking calendar tabs. */
open class JournalDay(val cal: Calendar)
