package ru.garnetix.migration.entity

import java.util.Calendar

/** A calendar day with the parts of the day (as the server numbers them) that have free times. */
class OverviewDay(cal: Calendar, val dayTime: List<Int>?) : JournalDay(cal)
