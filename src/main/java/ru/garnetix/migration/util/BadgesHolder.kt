package ru.garnetix.migration.util

import androidx.lifecycle.MutableLiveData
import ru.garnetix.migration.entity.Badges

/**
 * The unread counters (chats, entries) that the bottom bar and the More tab show.
 */
object BadgesHolder {

    @JvmStatic
    val badges = MutableLiveData(Badges())

    @JvmStatic
    fun getBadgesData(): Badges = badges.value ?: Badges()

    @JvmStatic
    fun setBadgesData(data: Badges) = badges.postValue(data)

    @JvmStatic
    fun updateBadgesChat(count: Int) = badges.postValue(getBadgesData().apply { chat = count })

    @JvmStatic
    fun clear() = badges.postValue(Badges())
}
