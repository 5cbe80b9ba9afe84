package ru.garnetix.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import ru.garnetix.R

/**
 * Asks to confirm a cancel. Yes hands CANCEL_CODE to the fragment that showed it, which cancels
 * the entry it has clicked.
 */
class CancelEntryDialog : AppCompatDialogFragment() {

    var header: String? = null
    var message: String? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(header)
            .setMessage(message)
            .setPositiveButton(R.string.cancel_entry_button) { _, _ ->
                parentFragment?.onActivityResult(CANCEL_CODE, Activity.RESULT_OK, null)
            }
            .setNegativeButton(R.string.close_rules, null)
            .create()

    companion object {
        const val CANCEL_CODE = 1221
    }
}
