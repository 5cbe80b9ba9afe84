package ru.garnetix.migration.entity.retrofit.request

import ru.garnetix.migration.entity.Message

/** Sends a message into a dialog: text and files (comma-separated uploaded ids). */
class SendMessageRequest(message: Message, dialogId: Int) : HashMap<String, String>() {
    init {
        put("dialog", dialogId.toString())
        put("text", message.text ?: "")
        put("files", message.files.joinToString(",") { it.id.toString() })
    }
}
