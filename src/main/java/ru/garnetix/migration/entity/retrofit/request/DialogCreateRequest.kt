/*
 * Builds the form that opens a dialog with a company from its first message; the private
 * constructor leaves createFromMessage as the only way to make one.
 */
package ru.garnetix.migration.entity.retrofit.request

import ru.garnetix.migration.entity.ChatUser
import ru.garnetix.migration.entity.Dialog
import ru.garnetix.migration.entity.Message

/** Creates a dialog with a company by its first message. */
class DialogCreateRequest private constructor() : HashMap<String, String>() {
    companion object {
        @JvmStatic
        fun createFromMessage(companyID: Int, message: Message, dialog: Dialog, users: ArrayList<ChatUser>): DialogCreateRequest =
            DialogCreateRequest().apply {
                put("company", companyID.toString())
                put("text", message.text ?: "")
                // No files gives an empty value rather than a missing key, and two files with ids
                // 12 and 40 give 12,40.
                put("files", message.files.joinToString(",") { it.id.toString() })
                put("name", dialog.dialogName ?: "")
                put("users", users.joinToString(",") { it.id.toString() })
            }
    }
}
