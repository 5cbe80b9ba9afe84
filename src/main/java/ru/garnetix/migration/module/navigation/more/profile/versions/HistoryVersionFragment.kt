/*
 * Shows the app-version screen. It binds HistoryVersionViewModel to the layout, and the view model
 * calls back through HistoryVersionView to fill or expand the description, open the version list
 * or start an update. An update opens the store listing unless the entry is marked incompatible
 * with a nonzero versionCodeFromSDK; then a one-button dialog names that number instead. The
 * binding exists from onCreateView until onDestroy, so each use goes through a safe call.
 */
package ru.garnetix.migration.module.navigation.more.profile.versions

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.view.isGone
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.databinding.FragmentHistoryVersionBinding
import ru.garnetix.migration.common.core.BaseAppFragment
import ru.garnetix.migration.common.dialog.OneButtonDialog
import ru.garnetix.migration.entity.HistoryVersion
import ru.garnetix.migration.module.navigation.more.profile.versions.list.HistoryVersionListFragment
import ru.garnetix.util.AnalyticsHelper

class HistoryVersionFragment : BaseAppFragment(), HistoryVersionView {

    override val viewModel by lazy {
        ViewModelProvider(this).get(HistoryVersionViewModel::class.java)
    }

    private var binding: FragmentHistoryVersionBinding? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentHistoryVersionBinding.inflate(inflater, container, false)
        // The layout reads the view model's LiveData itself; the lifecycle owner lets those
        // bindings refresh.
        binding?.viewModel = viewModel
        binding?.lifecycleOwner = this
        return binding?.root
    }

    override fun onResume() {
        super.onResume()
        AnalyticsHelper.sendView("Версия приложения", this)
        context.currentTitle = Garnetix.getStr(R.string.version_app)
    }

    /**
     * Swaps this screen for the list, passing the actual version name, which is empty when none is
     * known.
     */
    override fun openListVersions(actualVersion: String) = parent.replaceFragment(
        HistoryVersionListFragment.newInstance(actualVersion)
    )

    override fun openUpdateLink(historyVersion: HistoryVersion) {
        // The dialog needs both conditions, e.g. an incompatible entry with versionCodeFromSDK 0
        // still goes to the store.
        if (!historyVersion.isVersionCompatible && historyVersion.versionCodeFromSDK != 0) {
            showAlertDialog(historyVersion)
        } else {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=net.garnetix.promnem")
                )
            )
        }
    }

    private fun showAlertDialog(historyVersion: HistoryVersion) {
        val dialog = OneButtonDialog.Builder()
            .title(Garnetix.getStr(R.string.update_available_with_version, historyVersion.versionCodeFromSDK.toString()))
            .description(Garnetix.getStr(R.string.update_your_app_with_version, historyVersion.versionCodeFromSDK.toString()))
            .btnText(Garnetix.getStr(R.string.ok))
            .build()
        // Shown through childFragmentManager, so the dialog belongs to this fragment.
        dialog.show(childFragmentManager, "OneButtonDialog")
    }

    override fun expandDescription() {
        // The text view toggles first, then the view model flips its stored flag so both agree.
        binding?.tvDescription?.toggle()
        viewModel.updateExpandDescription()
    }

    override fun onDestroy() {
        super.onDestroy()
        binding = null
    }

    override fun updateDescription(description: String) {
        // The text is set before needMore is read below, where it decides whether tvMore shows.
        binding?.tvDescription?.setOriginalText(description)
        // An empty description hides the text view altogether.
        binding?.tvDescription?.isGone = description.isEmpty()
        // "More" is shown only when the description is long enough to be collapsed
        binding?.tvMore?.isGone = binding?.tvDescription?.needMore == false
    }

    companion object {

        fun newInstance(): Fragment = HistoryVersionFragment().apply {
            // No arguments are passed; the bundle stays empty.
            arguments = Bundle()
        }
    }
}
