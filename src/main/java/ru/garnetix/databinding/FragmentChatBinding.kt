/*
 * Holds the chat screen's background image, message row, message list and input field. bind passes
 * each to the constructor after one findViewById on the root. bind casts the root to
 * RelativeLayout, so any other root type throws a ClassCastException. A missing id gives null for
 * a non-null parameter, which fails when the binding is built.
 */
package ru.garnetix.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import ru.garnetix.R

/**
 * Hand-written view binding for res/layout/fragment_chat.xml, as the view binding compiler would
 * generate it: a field per id the code uses.
 */
class FragmentChatBinding private constructor(
    private val rootView: RelativeLayout,
    @JvmField val ivBackground: ImageView,
    @JvmField val rlMessage: RelativeLayout,
    @JvmField val rvMessageList: RecyclerView,
    @JvmField val messageText: EditText
) : ViewBinding {

    override fun getRoot(): RelativeLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentChatBinding {
            val root = inflater.inflate(R.layout.fragment_chat, parent, false)
            // Attaching here rather than through the inflater keeps the inflated root as the view
            // passed to bind.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(view: View): FragmentChatBinding = FragmentChatBinding(
            view as RelativeLayout,
            view.findViewById(R.id.ivBackground),
            view.findViewById(R.id.rlMessage),
            view.findViewById(R.id.rvMessageList),
            view.findViewById(R.id.message_text)
        )
    }
}
