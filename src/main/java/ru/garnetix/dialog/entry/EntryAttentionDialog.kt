/*
 * A leave-or-stay confirmation: leave finishes the host activity, and cancel only closes the
 * dialog.
 */
package ru.garnetix.dialog.entry

import android.app.Dialog
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment

import ru.garnetix.R

/** Asks before leaving the booking midway; yes closes EntryActivity. */
class EntryAttentionDialog : AppCompatDialogFragment() {

    /**
     * activity is null once the dialog is detached, and then the tap does nothing.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.attention)
            .setMessage(R.string.entry_leave_question)
            .setPositiveButton(R.string.entry_leave) { _, _ -> activity?.finish() }
            .setNegativeButton(R.string.cancel, null)
            .create()
}
