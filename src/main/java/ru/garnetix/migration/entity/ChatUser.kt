package ru.garnetix.migration.entity

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import ru.garnetix.preferences.Preferences

/** A member of a chat dialog. */
@Parcelize
class ChatUser(
    var id: Int = 0,
    var name: String? = null,
    var icon: String? = null,
    var online: Boolean = false
) : Parcelable {

    /** The signed-in user as a chat member. */
    constructor(preferences: Preferences) : this(preferences.user.id, preferences.user.name, preferences.user.icon, true)
}
