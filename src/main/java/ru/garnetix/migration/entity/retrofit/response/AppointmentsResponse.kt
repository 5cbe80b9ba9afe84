/*
 * Envelope whose data holds the appointments list, empty by default.
 */
package ru.garnetix.migration.entity.retrofit.response

import ru.garnetix.migration.entity.Entry

class AppointmentsResponse : BaseResponse<AppointmentsResponse.Data>() {
    class Data(var list: ArrayList<Entry> = ArrayList())
}
