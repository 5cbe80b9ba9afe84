/*
 * A one-button alert titled with the attention string, whose message is the "error_message"
 * argument. With no arguments or no such key the message is null and only the title shows.
 */
package ru.garnetix.dialog

import android.app.Dialog
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment

import ru.garnetix.R

/** Shows the server's message given under "error_message". */
class ErrorDialog : AppCompatDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.attention)
            .setMessage(arguments?.getString("error_message"))
            .setPositiveButton(R.string.ok, null)
            .create()
}
