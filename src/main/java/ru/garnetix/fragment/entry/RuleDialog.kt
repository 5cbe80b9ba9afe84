/*
 * Reads the flag and the entry from its arguments each time the dialog is built, and fills a
 * RecyclerView with RulesAdapter. The same flag sets both the positive button's label and the
 * result key, so the two always match.
 */
package ru.garnetix.fragment.entry

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ru.garnetix.R
import ru.garnetix.migration.common.getParcelableExtra
import ru.garnetix.migration.entity.Entry

/**
 * Shows the rules of an entry. From a cancel it goes on to "cancel" with the entry, otherwise to
 * "move"; both are fragment results on the activity's fragment manager, where FutureEntries
 * listens.
 */
class RuleDialog : AppCompatDialogFragment() {

    companion object {
        @JvmStatic
        fun newInstance(isCancel: Boolean, entry: Entry) = RuleDialog().apply {
            arguments = bundleOf("is_cancel" to isCancel, "entry" to entry)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val isCancel = requireArguments().getBoolean("is_cancel")
        // A missing entry still opens the dialog with an empty rule list, and a cancel then sends
        // a null entry.
        val entry = requireArguments().getParcelableExtra("entry", Entry::class.java)
        // The list is built in code and becomes the dialog's whole content.
        val list = RecyclerView(requireContext())
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = RulesAdapter().apply { setItems(entry?.rules ?: arrayListOf()) }
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.rules_title)
            .setView(list)
            .setPositiveButton(if (isCancel) R.string.cancel_entry_button else R.string.entry_move) { _, _ ->
                if (isCancel) {
                    // Posted on the activity's fragment manager, so only a listener registered
                    // there receives it.
                    requireActivity().supportFragmentManager.setFragmentResult("cancel", bundleOf("entry" to entry))
                } else {
                    // The move result carries no data; the receiver has to know which entry it is
                    // about.
                    requireActivity().supportFragmentManager.setFragmentResult("move", Bundle())
                }
            }
            .setNegativeButton(R.string.close_rules, null)
            .create()
    }

    fun show(manager: FragmentManager) {
        // A fixed tag, shared by every dialog shown this way.
        show(manager, "RuleDialog")
    }
}
