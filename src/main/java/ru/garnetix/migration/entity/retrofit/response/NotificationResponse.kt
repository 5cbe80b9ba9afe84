package ru.garnetix.migration.entity.retrofit.response

/** The dialog's notification flag after the toggle. */
class NotificationResponse : BaseResponse<NotificationResponse.Data>() {
    class Data(var isNotify: Boolean = false)
}
