/*
 * A single-choice list built from the "entries" and "worker_list" arguments; a tap sends the
 * chosen entry back to the parent fragment.
 */
package ru.garnetix.dialog.entry

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment

import ru.garnetix.R
import ru.garnetix.fragment.multientry.DiffTimeSliderFragment
import ru.garnetix.migration.common.getParcelableArrayListExtra
import ru.garnetix.migration.entity.Entry
import ru.garnetix.migration.entity.Worker

/**
 * Which of the entries (service with its worker) to book once more; the pick reaches the parent
 * fragment as onActivityResult(ADD_COPY_CODE, RESULT_OK, {"entries": [entry]}).
 */
class ChooseWorkerDialog : AppCompatDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Missing arguments give empty lists, and then the dialog has no rows.
        val workers = arguments?.getParcelableArrayListExtra("worker_list", Worker::class.java) ?: ArrayList()
        val entries = arguments?.getParcelableArrayListExtra("entries", Entry::class.java) ?: ArrayList()
        // Each label is the entry's service names joined by ", ", then " - ", then the username of
        // the worker whose id matches workerId. For example, services "Cut" and "Dye" with no
        // matching worker give "Cut, Dye - ".
        val labels = entries.map { e ->
            val worker = workers.firstOrNull { it.id == e.workerId }?.username ?: ""
            "${e.services.joinToString { it.name ?: "" }} - $worker"
        }.toTypedArray()
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.choose_worker)
            .setItems(labels) { _, i ->
                val data = Intent().putParcelableArrayListExtra("entries", arrayListOf(entries[i]))
                @Suppress("DEPRECATION")
                parentFragment?.onActivityResult(DiffTimeSliderFragment.ADD_COPY_CODE, Activity.RESULT_OK, data)
            }
            .create()
    }
}
