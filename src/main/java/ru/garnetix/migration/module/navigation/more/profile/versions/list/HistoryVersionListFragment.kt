/*
 * Shows the version history in a RecyclerView and opens UpdateVersionDialog when an entry's update
 * button is clicked. HistoryVersionListViewModel loads the versions and passes them to
 * showVersions, which replaces the adapter's items. The adapter takes the current version code
 * from the arguments that newInstance sets, and the fragment itself serves as the adapter's click
 * callback. A retry from the error view runs the load again.
 */
package ru.garnetix.migration.module.navigation.more.profile.versions.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.migration.common.ErrorView
import ru.garnetix.migration.common.core.BaseAppFragment
import ru.garnetix.migration.entity.HistoryVersion
import ru.garnetix.migration.module.navigation.more.profile.versions.list.adapter.HistoryVersionCallback
import ru.garnetix.migration.module.navigation.more.profile.versions.list.adapter.HistoryVersionsAdapter
import ru.garnetix.migration.module.navigation.more.profile.versions.update.UpdateVersionDialog

/**
 * The list of all versions; the newest one, when it is not installed, offers the update sheet.
 */
class HistoryVersionListFragment : BaseAppFragment(), HistoryVersionListView, HistoryVersionCallback,
    ErrorView.ErrorListener {

    override val viewModel: HistoryVersionListViewModel by lazy {
        ViewModelProvider(this)[HistoryVersionListViewModel::class.java]
    }

    private val adapter by lazy {
        // Lazy, so the arguments are already set when the adapter is built. A missing argument
        // gives an empty version code.
        HistoryVersionsAdapter(this).apply { actualVersionCode = arguments?.getString(ARG_ACTUAL) ?: "" }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_history_version_list, container, false).apply {
            findViewById<RecyclerView>(R.id.rv_versions).adapter = adapter
        }

    override fun onResume() {
        super.onResume()
        context.setCurrentTitle(Garnetix.getStr(R.string.version_history))
    }

    override fun showVersions(versions: List<HistoryVersion>) {
        // Assigns a copy, so later changes to the passed list do not reach the adapter.
        adapter.items = ArrayList(versions)
    }

    override fun onUpdateClicked(historyVersion: HistoryVersion) {
        // The child fragment manager ties the dialog to this fragment.
        UpdateVersionDialog.newInstance(historyVersion).show(childFragmentManager)
    }

    override fun onReloadView() = viewModel.init()

    companion object {
        // Only newInstance writes this key, and only the adapter setup reads it.
        private const val ARG_ACTUAL = "actual_version"

        @JvmStatic
        fun newInstance(actualVersion: String): Fragment = HistoryVersionListFragment().apply {
            arguments = Bundle().apply { putString(ARG_ACTUAL, actualVersion) }
        }
    }
}
