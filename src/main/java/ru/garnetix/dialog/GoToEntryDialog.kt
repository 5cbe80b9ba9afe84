/*
 * A yes/later dialog: yes refreshes the upcoming-entries screen if it exists and switches the
 * bottom navigation to the Entries item, while later only closes.
 */
package ru.garnetix.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import ru.garnetix.R
import ru.garnetix.fragment.entry.FutureEntries
import ru.garnetix.migration.common.core.BaseActivity

/**
 * Shown once a group booking is made: offers to open the Entries tab, where the upcoming list is
 * loaded again so the new entries show.
 */
class GoToEntryDialog : AppCompatDialogFragment() {

    companion object {
        @JvmStatic
        fun newInstance() = GoToEntryDialog()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.go_to_entry_message)
            .setPositiveButton(R.string.go_to_entry) { _, _ -> goToEntries() }
            .setNegativeButton(R.string.go_to_entry_later, null)
            .create()

    /**
     * Does nothing if the host is not a BaseActivity. update() runs only when a FutureEntries
     * fragment is found, and the tab switch happens only when the activity's layout has
     * bottom_navigation. Setting selectedItemId goes through the navigation's selection handling
     * as a tap would.
     */
    private fun goToEntries() {
        val activity = activity as? BaseActivity ?: return
        (activity.findFragmentByClass(FutureEntries::class.java) as FutureEntries?)?.update()
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)?.selectedItemId = R.id.nav_entries
    }

    fun show(manager: FragmentManager) {
        show(manager, "GoToEntryDialog")
    }
}
