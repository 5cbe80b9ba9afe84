/*
 * A bottom-sheet dialog that shows one HistoryVersion. The item comes in through newInstance's
 * arguments and is handed to UpdateVersionViewModel in onCreate. The layout is data-bound to the
 * view model, which calls back through the UpdateVersionView methods here. openTab either shows an
 * in-app alert or opens the store listing. A Preferences flag records whether the update dialog
 * should show: it is set true when an incompatible version sends the user to the store, and false
 * on back press.
 */
package ru.garnetix.migration.module.navigation.more.profile.versions.update

import android.content.Intent
import android.net.Uri
import android.os.Build.VERSION
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.bottomsheet.BottomSheetBehavior

import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.databinding.DialogUpdateVersionBinding
import ru.garnetix.migration.common.core.BaseBottomDialog
import ru.garnetix.migration.common.dialog.OneButtonDialog
import ru.garnetix.migration.entity.HistoryVersion
import ru.garnetix.preferences.Preferences

class UpdateVersionDialog : BaseBottomDialog(), UpdateVersionView {

    companion object {
        /**
         * The item is stored as a Parcelable under "history_version", the same key onCreate reads
         * back.
         */
        fun newInstance(historyVersion: HistoryVersion): UpdateVersionDialog {
            val fragment = UpdateVersionDialog()
            val bundle = Bundle()
            bundle.putParcelable("history_version", historyVersion)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * ViewModelProvider(this) scopes the view model to this dialog, and lazy defers the lookup
     * until first use.
     */
    override val viewModel: UpdateVersionViewModel by lazy {
        ViewModelProvider(this).get(UpdateVersionViewModel::class.java) }

    override var isToolbar: Boolean = true

    override val title: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing parcel falls back to an empty HistoryVersion rather than null.
        arguments?.let {
            viewModel.setUpdateVersion(it.getParcelable("history_version")
                ?: HistoryVersion())
        }

        // The sheet opens fully expanded and can be cancelled by a tap outside it.
        currentState = BottomSheetBehavior.STATE_EXPANDED
        isCanceledOnTouchOutside = true
    }

    /**
     * Only non-null between onCreateView and onDestroy, so every access goes through a null-safe
     * call.
     */
    private var binding: DialogUpdateVersionBinding? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        binding = DialogUpdateVersionBinding.inflate(inflater, container, false)
        // A lifecycleOwner is needed for LiveData bindings in the layout to update.
        binding?.viewModel = viewModel
        binding?.lifecycleOwner = this
        return binding?.root
    }

    /**
     * The listener is installed again on each resume, and the view must hold focus for it to
     * receive BACK.
     */
    override fun onResume() {
        super.onResume()
        setupBackPressListener()
    }

    private fun setupBackPressListener() {
        view?.isFocusableInTouchMode = true
        view?.requestFocus()
        view?.setOnKeyListener { _, keyCode, _ ->
            var handled = false
            // The key action is not checked, so every BACK event clears the flag and is reported
            // as handled. Other keys return false and pass through.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                Preferences.getInstance().setUpdateDialogShow(false)
                handled = true
            }

            handled
        }
    }

    /**
     * Adds the dialog under its class name and allows state loss; any IllegalStateException from
     * the transaction is caught and dropped.
     */
    override fun show(fragmentManager: FragmentManager) {
        try {
            val ft = fragmentManager.beginTransaction()
            ft.add(this, javaClass.simpleName)
            ft.commitAllowingStateLoss()
        } catch (ignored: IllegalStateException) { }
    }

    /**
     * There are three cases. An incompatible version with a nonzero versionCodeFromSDK only shows
     * the alert. An incompatible version with a zero versionCodeFromSDK sets the show flag and
     * opens the store. A compatible version just opens the store. For example, isVersionCompatible
     * false with versionCodeFromSDK 7 gives an alert naming 7 and no store launch.
     */
    override fun openTab(historyVersion: HistoryVersion) {
        if (!historyVersion.isVersionCompatible && historyVersion.versionCodeFromSDK != 0) {
            showAlertDialog(historyVersion)
        } else if (!historyVersion.isVersionCompatible && historyVersion.versionCodeFromSDK == 0) {
            Preferences.getInstance().setUpdateDialogShow(true)
            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.garnetix.promnem")))
        } else
            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.garnetix.promnem")))
    }

    /**
     * The button action is empty, and showing the alert on childFragmentManager ties it to this
     * dialog.
     */
    private fun showAlertDialog(historyVersion: HistoryVersion) {
        val dialog = OneButtonDialog.Builder()
            .title(Garnetix.getStr(R.string.update_available_with_version, historyVersion.versionCodeFromSDK.toString()))
            .description(Garnetix.getStr(R.string.update_your_app_with_version, historyVersion.versionCodeFromSDK.toString()))
            .btnText(Garnetix.getStr(R.string.ok))
            .btnAction { }
            .build()

        dialog.show(childFragmentManager, "OneButtonDialog")
    }

    override fun dismissDialog() {
        dismiss()
    }

    override fun closeDialog(code: Int) {

    }

    /**
     * setOriginalText runs before needMore is read, so tvMore matches this description. The SDK
     * alert uses the same rule as the list row, but without the first-row limit.
     */
    override fun setTextToTextView(historyVersion: HistoryVersion) {
        binding?.tvDescription?.setOriginalText(historyVersion.description.toString())
        binding?.tvDescription?.text = historyVersion.description
        binding?.tvMore?.visibility = if (binding?.tvDescription?.needMore == true) View.VISIBLE else View.GONE
        binding?.tvActualVersion?.visibility =
            if (VERSION.SDK_INT < historyVersion.minPlatform && historyVersion.versionCodeFromSDK != 0)
                View.VISIBLE else View.GONE

        binding?.tvActualVersion?.text = historyVersion.versionAlertTextUI
    }

    /**
     * Toggles the text view and tells the view model, so the two stay in step.
     */
    override fun expandDescription() {
        binding?.tvDescription?.toggle()
        viewModel.updateShowDescription()
    }

    override fun onDestroy() {
        super.onDestroy()
        binding = null
    }
}
