package ru.garnetix.migration.entity.retrofit.response

import ru.garnetix.migration.entity.ChatUser
import ru.garnetix.migration.entity.Dialog
import ru.garnetix.migration.entity.Message

/** A dialog with its users and first page of messages; on creation also the sent [Data.message]. */
class DialogCreateResponse : BaseResponse<DialogCreateResponse.Data>() {
    class Data(
        var dialog: Dialog = Dialog(),
        var usersList: ArrayList<ChatUser> = ArrayList(),
        var messages: Messages? = null,
        var message: Message? = null
    )

    class Messages(var total: Int = 0, var list: ArrayList<Message> = ArrayList())
}
