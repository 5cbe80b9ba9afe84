package ru.garnetix.dialog.entry

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment

import ru.garnetix.R

/**
 * Asks to move the entry to the worker, date and time given as arguments; a yes reaches the
 * parent fragment as onActivityResult(32123, RESULT_OK, {"time", "date", "master_id"}).
 */
class MoveDialog : AppCompatDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.move)
            .setMessage(getString(R.string.move_question, args.getString("worker"), args.getString("date"), args.getString("time")))
            .setPositiveButton(R.string.move) { _, _ ->
                val data = Intent()
                    .putExtra("time", args.getString("time"))
                    .putExtra("date", args.getString("date"))
                    .putExtra("master_id", args.getInt("master_id"))
                @Suppress("DEPRECATION")
                parentFragment?.onActivityResult(REQUEST, Activity.RESULT_OK, data)
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }

    companion object {
        const val REQUEST = 32123
    }
}
