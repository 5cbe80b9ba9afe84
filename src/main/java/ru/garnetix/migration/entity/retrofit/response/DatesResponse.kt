package ru.garnetix.migration.entity.retrofit.response

/** Days ("yyyy-MM-dd") with the parts of the day that have free times. */
class DatesResponse : BaseResponse<List<DatesResponse.Date>>() {
    class Date(var day: String = "", var dayTime: List<Int>? = null)
}
