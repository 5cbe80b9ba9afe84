package ru.garnetix.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import ru.garnetix.R

/**
 * View binding of res/layout/message_loading_error.xml (the empty-list message of the entries
 * pages), written as the binding compiler would generate it.
 */
class MessageLoadingErrorBinding private constructor(
    private val rootView: TextView
) : ViewBinding {

    override fun getRoot(): TextView = rootView

    /** The retry button of the layout's variants that have one (ExamplesFragment wires it). */
    val retryButton: View? get() = rootView.findViewById(R.id.retry_button)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): MessageLoadingErrorBinding {
            val root = inflater.inflate(R.layout.message_loading_error, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(rootView: View): MessageLoadingErrorBinding = MessageLoadingErrorBinding(rootView as TextView)
    }
}
