package ru.garnetix.migration.entity.retrofit.request

/** Moves the booking [moveRecordId] onto the newly held record [newRecordId]. */
class MoveAppointmentRequest(
    moveRecordId: Long,
    newRecordId: Long,
    date: String?,
    time: String,
    workerId: Int
) : HashMap<String, String>() {
    init {
        put("id", moveRecordId.toString())
        put("record", newRecordId.toString())
        if (date != null) put("date", date)
        put("time", time)
        put("worker", workerId.toString())
    }
}
