package ru.garnetix.migration.entity

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A chat message. [isFromMe] and [read] are also called as isFromMe() and setRead(); their
 * accessors carry other JVM names so both forms fit. [isError] marks a local message whose
 * sending failed. A message made here (sent by the user) is added now.
 */
@Parcelize
class Message(
    var id: Int = 0,
    var text: String? = null,
    var userId: Int = 0,
    var added: Long = System.currentTimeMillis(),
    var files: ArrayList<ServerImage> = ArrayList(),
    @get:JvmName("fromMeValue")
    var isFromMe: Boolean = true,
    @set:JvmName("readValue")
    var read: Boolean = false,
    var isSeen: Boolean = false,
    var isSystem: Boolean = false,
    var isError: Boolean = false
) : Parcelable {

    fun isFromMe(): Boolean = isFromMe

    fun setRead(value: Boolean) {
        read = value
    }

    /** Marks the message seen by the client. */
    fun makeSeen() {
        isSeen = true
        read = true
    }
}
