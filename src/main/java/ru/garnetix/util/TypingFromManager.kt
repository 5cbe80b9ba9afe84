package ru.garnetix.util

import android.os.Handler
import android.os.Looper
import ru.garnetix.migration.entity.ChatUser

/**
 * Keeps who is typing in the open chat. A user is dropped when their message arrives (stop) or
 * when no new typing event came for TYPING_TIMEOUT ms.
 */
class TypingFromManager {

    private val handler = Handler(Looper.getMainLooper())
    private val typing = LinkedHashMap<Int, Runnable>()

    fun addTypingUser(user: ChatUser) {
        typing.remove(user.id)?.let { handler.removeCallbacks(it) }
        val timeout = Runnable { typing.remove(user.id) }
        typing[user.id] = timeout
        handler.postDelayed(timeout, TYPING_TIMEOUT)
    }

    fun stop(user: ChatUser) {
        typing.remove(user.id)?.let { handler.removeCallbacks(it) }
    }

    companion object {
        const val TYPING_TIMEOUT = 5000L
    }
}
