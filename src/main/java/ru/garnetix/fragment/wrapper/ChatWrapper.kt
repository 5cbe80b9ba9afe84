package ru.garnetix.fragment.wrapper

import android.os.Bundle
import androidx.fragment.app.Fragment
import ru.garnetix.fragment.chat.ChatFragment

/**
 * Hosts one chat with its own back stack (dialog settings, album). The arguments are the chat's.
 */
class ChatWrapper : WrapperFragment() {

    override fun rootFragment(): Fragment = ChatFragment.newInstance(arguments)

    companion object {
        fun newInstance(args: Bundle): ChatWrapper = ChatWrapper().apply { arguments = args }
    }
}
