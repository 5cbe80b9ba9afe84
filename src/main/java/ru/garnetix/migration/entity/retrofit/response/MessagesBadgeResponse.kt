package ru.garnetix.migration.entity.retrofit.response

/** Unread messages: per dialog id and in all. */
class MessagesBadgeResponse : BaseResponse<MessagesBadgeResponse.MessagesBadgeData>() {
    class MessagesBadgeData(var dialogBadges: Map<Int, Any> = HashMap(), var count: Int = 0)
}
