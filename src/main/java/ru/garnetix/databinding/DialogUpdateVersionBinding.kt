/*
 * Keeps an update-version dialog in step with its view model. The version name and the
 * more/collapse label come from providerVersion, and the update, close and more clicks go to the
 * view model. Changes arrive through the viewModel setter (bit 2) and the LiveData observer in
 * slot 0 (bit 1), each requesting a rebind. executeBindings takes and clears the pending bits
 * under a lock on the binding. Text is rewritten for any pending bit, while listeners are replaced
 * only when the view model changes or everything is invalidated.
 */
package ru.garnetix.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import ru.garnetix.BR
import ru.garnetix.R
import ru.garnetix.migration.module.navigation.more.profile.versions.update.UpdateVersionViewModel
import ru.garnetix.view.ExpandableTextView

/**
 * Hand-written as the data binding compiler would generate it for
 * res/layout/dialog_update_version.xml (variable viewModel): the version name, the more/collapse
 * text, and the update, close and more clicks.
 */
class DialogUpdateVersionBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root, 1) {
    val tvVersionName: TextView = root.findViewById(R.id.tv_version_name)
    val tvActualVersion: TextView = root.findViewById(R.id.tv_actual_version)
    val tvDescription: ExpandableTextView = root.findViewById(R.id.tv_description)
    val tvMore: TextView = root.findViewById(R.id.tv_more)
    val btnUpdate: TextView = root.findViewById(R.id.btn_update)
    val btnClose: TextView = root.findViewById(R.id.btn_close)
    private var dirtyFlags = 0L  // 1: the version; 2: viewModel; 4: all

    var viewModel: UpdateVersionViewModel? = null
        set(value) {
            field = value
            synchronized(this) { dirtyFlags = dirtyFlags or 2L }
            notifyPropertyChanged(BR.viewModel)
            super.requestRebind()
        }

    init {
        root.tag = null
        setRootTag(root)
        invalidateAll()
    }

    override fun invalidateAll() {
        synchronized(this) { dirtyFlags = 4L }
        requestRebind()
    }

    override fun hasPendingBindings(): Boolean = synchronized(this) { dirtyFlags != 0L }

    override fun setVariable(variableId: Int, value: Any?): Boolean =
        if (variableId == BR.viewModel) { viewModel = value as UpdateVersionViewModel?; true } else false

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int): Boolean =
        if (localFieldId == 0) { synchronized(this) { dirtyFlags = dirtyFlags or 1L }; true } else false

    override fun executeBindings() {
        val flags = synchronized(this) { dirtyFlags.also { dirtyFlags = 0L } }
        val vm = viewModel
        // Any pending bit refreshes the text, because every one of them can change the version
        // shown.
        if (flags != 0L) {
            updateLiveDataRegistration(0, vm?.providerVersion)
            val version = vm?.providerVersion?.value
            tvVersionName.text = version?.versionTextUI
            // A version with expandDescription true shows the collapse label; false, or no version
            // at all, shows more_details.
            tvMore.setText(if (version?.expandDescription == true) R.string.collapse else R.string.more_details)
        }
        // 6 covers bits 2 and 4 only, so a version change on its own (flags 1) keeps the existing
        // listeners.
        if (flags and 6L != 0L) {
            // With no view model the listeners are set to null, which leaves these views with no
            // click action.
            btnUpdate.setOnClickListener(vm?.let { { _: View -> it.onUpdateClicked() } })
            btnClose.setOnClickListener(vm?.let { { _: View -> it.onCloseClicked() } })
            tvMore.setOnClickListener(vm?.let { { _: View -> it.onExpandClicked() } })
        }
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): DialogUpdateVersionBinding =
            DataBindingUtil.inflate(inflater, R.layout.dialog_update_version, parent, attachToParent)

        @JvmStatic
        fun bind(view: View): DialogUpdateVersionBinding = DataBindingUtil.bind(view)!!
    }
}
