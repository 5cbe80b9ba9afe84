package ru.garnetix.migration.entity.retrofit.request

/** The page of messages older than [fromMessageId]. */
class MessagesRequest(dialogId: Int, fromMessageId: Int) : HashMap<String, String>() {
    init {
        put("dialog", dialogId.toString())
        put("from", fromMessageId.toString())
    }
}
