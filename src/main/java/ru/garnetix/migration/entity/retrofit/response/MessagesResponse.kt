package ru.garnetix.migration.entity.retrofit.response

import ru.garnetix.migration.entity.Message

/** A page of older messages, newest first. */
class MessagesResponse : BaseResponse<MessagesResponse.Data>() {
    class Data(var messages: ArrayList<Message> = ArrayList())
}
