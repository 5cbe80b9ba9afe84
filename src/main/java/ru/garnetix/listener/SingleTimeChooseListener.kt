package ru.garnetix.listener

import ru.garnetix.migration.entity.Service

/** A time picked in a worker's row of the schedule, with that worker and the service as offered (null when the row has none). */
fun interface SingleTimeChooseListener {
    fun onTimeChoose(date: String, time: String, workerId: Int, service: Service?)
}
