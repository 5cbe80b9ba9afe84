/*
 * A dialog with one text field prefilled from the "description" argument; OK sends the current
 * text to the parent fragment, and cancel only closes.
 */
package ru.garnetix.dialog.entry

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment

import ru.garnetix.R
import ru.garnetix.fragment.multientry.summary.SuperEntrySummary

/**
 * Edits the text given under "description"; OK reaches the parent fragment as
 * onActivityResult(DESCRIPTION_CODE, RESULT_OK, {"description"}).
 */
class DescriptionDialog : AppCompatDialogFragment() {

    /**
     * Set through the setters before showing. They are kept only in fields, not in arguments or
     * saved state, and null leaves the title and hint empty.
     */
    private var customTitle: String? = null
    private var customMessage: String? = null

    fun setCustomTitle(title: String) {
        customTitle = title
    }

    fun setCustomMessage(message: String) {
        customMessage = message
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val input = EditText(requireContext())
        // The id lets the framework save and restore the typed text when the dialog is re-created.
        input.id = R.id.description_input
        input.setText(arguments?.getString("description"))
        input.hint = customMessage
        // The field is read when OK is pressed, so the sent text is whatever was typed, not the
        // original argument.
        return AlertDialog.Builder(requireContext())
            .setTitle(customTitle)
            .setView(input)
            .setPositiveButton(R.string.ok) { _, _ ->
                @Suppress("DEPRECATION")
                parentFragment?.onActivityResult(
                    SuperEntrySummary.DESCRIPTION_CODE, Activity.RESULT_OK,
                    Intent().putExtra("description", input.text.toString())
                )
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }
}
