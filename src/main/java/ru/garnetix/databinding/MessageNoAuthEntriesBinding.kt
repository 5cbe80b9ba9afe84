/*
 * Wraps the no-auth-entries message and its auth button. bind looks the button up once and passes
 * it to the private constructor, and Java callers read it as a field through @JvmField.
 */
package ru.garnetix.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import ru.garnetix.R

/**
 * View binding of res/layout/message_no_auth_entries.xml, written as the binding compiler would
 * generate it.
 */
class MessageNoAuthEntriesBinding private constructor(
    private val rootView: View,
    @JvmField val authButton: View
) : ViewBinding {

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): MessageNoAuthEntriesBinding {
            // Inflated detached so the parent's layout params apply. Adding it happens only when
            // asked and when parent is not null.
            val root = inflater.inflate(R.layout.message_no_auth_entries, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(rootView: View): MessageNoAuthEntriesBinding =
            MessageNoAuthEntriesBinding(rootView, rootView.findViewById(R.id.auth_button))
    }
}
