/*
 * Marks messages of a dialog read; messages with ids 3 and 7 are sent as ids=3,7.
 */
package ru.garnetix.migration.entity.retrofit.request

import ru.garnetix.migration.entity.Message

/** Marks messages read: dialog and ids (comma-separated). */
class ReadMessagesRequest(messages: ArrayList<Message>, dialogId: Int) : HashMap<String, String>() {
    init {
        put("dialog", dialogId.toString())
        put("ids", messages.joinToString(",") { it.id.toString() })
    }
}
