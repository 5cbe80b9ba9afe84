/*
 * Exposes the title, description, cancel button and action button of a two-button dialog;
 * constraint and the root are the same ConstraintLayout. All views are looked up once when bind
 * constructs the class. bind casts the view to ConstraintLayout, so any other root type throws a
 * ClassCastException. inflate defaults to no parent and no attachment.
 */
package ru.garnetix.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBinding
import ru.garnetix.R

/** View binding of res/layout/dialog_two_buttons.xml, as the build would generate it. */
class DialogTwoButtonsBinding private constructor(private val rootView: ConstraintLayout) : ViewBinding {
    val constraint: ConstraintLayout = rootView
    val title: TextView = rootView.findViewById(R.id.title)
    val description: TextView = rootView.findViewById(R.id.description)
    val cancelButton: Button = rootView.findViewById(R.id.cancel_button)
    val actionButton: Button = rootView.findViewById(R.id.action_button)

    override fun getRoot(): ConstraintLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attach: Boolean = false) =
            bind(inflater.inflate(R.layout.dialog_two_buttons, parent, attach))

        @JvmStatic
        fun bind(view: View) = DialogTwoButtonsBinding(view as ConstraintLayout)
    }
}
