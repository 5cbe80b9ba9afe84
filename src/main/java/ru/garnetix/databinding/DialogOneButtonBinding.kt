/*
 * Exposes the title, description and single button of a one-button dialog, with constraint
 * pointing at the same ConstraintLayout as the root. bind casts the given view to
 * ConstraintLayout, so any other root type throws a ClassCastException. inflate passes the attach
 * flag straight to the inflater and defaults to no parent and no attachment.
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

/** View binding of res/layout/dialog_one_button.xml, as the build would generate it. */
class DialogOneButtonBinding private constructor(private val rootView: ConstraintLayout) : ViewBinding {
    val constraint: ConstraintLayout = rootView
    val title: TextView = rootView.findViewById(R.id.title)
    val description: TextView = rootView.findViewById(R.id.description)
    val button: Button = rootView.findViewById(R.id.button)

    override fun getRoot(): ConstraintLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attach: Boolean = false) =
            bind(inflater.inflate(R.layout.dialog_one_button, parent, attach))

        @JvmStatic
        fun bind(view: View) = DialogOneButtonBinding(view as ConstraintLayout)
    }
}
