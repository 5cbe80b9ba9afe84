/*
 * An informational alert that the chosen time is no longer free. OK only closes it and sends no
 * result, so choosing another time is left to the screen beneath.
 */
package ru.garnetix.dialog.entry

import android.app.Dialog
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment

import ru.garnetix.R

/** The picked time was taken meanwhile (code "606"): the user picks another. */
class UpdateTimeDialog : AppCompatDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.attention)
            .setMessage(R.string.time_already_taken)
            .setPositiveButton(R.string.ok, null)
            .create()
}
