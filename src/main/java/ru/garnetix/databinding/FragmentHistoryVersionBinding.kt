/*
 * Binds the version-history screen to a HistoryVersionViewModel through three observed LiveData
 * slots: providerIsActual (0), providerCurrentVersion (1) and providerActualVersion (2). Setting
 * viewModel or a change in a slot sets a bit in dirtyFlags and requests a rebind. executeBindings
 * then takes and clears the bits under the lock and refreshes only the groups whose bit is set. It
 * refreshes every group when the new-viewModel or full bit is set. Click listeners depend only on
 * the viewModel, so they are reattached only on such a full pass.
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
import ru.garnetix.migration.module.navigation.more.profile.versions.HistoryVersionViewModel
import ru.garnetix.view.ExpandableTextView

/**
 * Hand-written as the data binding compiler would generate it for
 * res/layout/fragment_history_version.xml (variable viewModel): the current and the newest version,
 * "up to date" or the update button, the more/collapse text, and the clicks.
 */
class FragmentHistoryVersionBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root, 3) {
    val tvCurrentVersion: TextView = root.findViewById(R.id.tv_current_version)
    val tvIsActual: TextView = root.findViewById(R.id.tv_is_actual)
    val tvActualVersion: TextView = root.findViewById(R.id.tv_actual_version)
    val btnUpdate: TextView = root.findViewById(R.id.btn_update)
    val tvDescription: ExpandableTextView = root.findViewById(R.id.tv_description)
    val tvMore: TextView = root.findViewById(R.id.tv_more)
    val btnHistory: TextView = root.findViewById(R.id.btn_history)
    /**
     * Bits 1, 2 and 4 are 1 shl the slot index, so slot 2 maps to 4. Every read and write goes
     * through synchronized(this).
     */
    private var dirtyFlags = 0L  // 1, 2, 4: the LiveData; 8: viewModel; 16: all

    var viewModel: HistoryVersionViewModel? = null
        set(value) {
            field = value
            // Bit 8 makes the next pass treat every group as dirty, so the LiveData are registered
            // on the new model's providers and the listeners point at it.
            synchronized(this) { dirtyFlags = dirtyFlags or 8L }
            notifyPropertyChanged(BR.viewModel)
            super.requestRebind()
        }

    init {
        root.tag = null
        setRootTag(root)
        // Starts fully dirty so the first pass fills every view and registers all three slots.
        invalidateAll()
    }

    override fun invalidateAll() {
        // Replaces rather than ORs the flags, because 16 alone already selects every group.
        synchronized(this) { dirtyFlags = 16L }
        requestRebind()
    }

    override fun hasPendingBindings(): Boolean = synchronized(this) { dirtyFlags != 0L }

    override fun setVariable(variableId: Int, value: Any?): Boolean =
        if (variableId == BR.viewModel) { viewModel = value as HistoryVersionViewModel?; true } else false

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int): Boolean {
        // Only slots 0 to 2 are registered. Any other id returns false and asks for no rebind.
        if (localFieldId !in 0..2) return false
        // Example: a change in slot 1 sets bit 2, so only the current-version text is redrawn.
        synchronized(this) { dirtyFlags = dirtyFlags or (1L shl localFieldId) }
        return true
    }

    override fun executeBindings() {
        // Reads and clears in one locked step, so a change landing during the pass sets a fresh
        // bit and triggers another pass instead of being lost.
        val flags = synchronized(this) { dirtyFlags.also { dirtyFlags = 0L } }
        val vm = viewModel
        // 24 is 8 or 16. For example, flags 2 gives all false and runs only the current-version
        // block.
        val all = flags and 24L != 0L
        if (all || flags and 1L != 0L) {
            updateLiveDataRegistration(0, vm?.providerIsActual)
            // A null viewModel, provider or value counts as not up to date, which shows the update
            // button.
            val isActual = vm?.providerIsActual?.value == true
            // Exactly one of the "up to date" text and the update button is visible at a time.
            tvIsActual.visibility = if (isActual) View.VISIBLE else View.GONE
            btnUpdate.visibility = if (isActual) View.GONE else View.VISIBLE
        }
        if (all || flags and 2L != 0L) {
            updateLiveDataRegistration(1, vm?.providerCurrentVersion)
            tvCurrentVersion.text = vm?.providerCurrentVersion?.value?.versionTextUI
        }
        if (all || flags and 4L != 0L) {
            updateLiveDataRegistration(2, vm?.providerActualVersion)
            val actual = vm?.providerActualVersion?.value
            tvActualVersion.text = actual?.versionTextUI
            // The label names what a click will do: collapse while expanded, more details
            // otherwise. It also reads more details when there is no version.
            tvMore.setText(if (actual?.expandDescription == true) R.string.collapse else R.string.more_details)
        }
        if (all) {
            // A null viewModel clears the listener rather than leaving one bound to an old model.
            btnUpdate.setOnClickListener(vm?.let { { _: View -> it.onVersionUpdateClicked() } })
            btnHistory.setOnClickListener(vm?.let { { _: View -> it.onHistoryVersionsClicked() } })
            tvMore.setOnClickListener(vm?.let { { _: View -> it.onExpandClicked() } })
        }
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentHistoryVersionBinding =
            DataBindingUtil.inflate(inflater, R.layout.fragment_history_version, parent, attachToParent)

        /**
         * !! turns a null result from DataBindingUtil into a NullPointerException instead of
         * returning a nullable binding.
         */
        @JvmStatic
        fun bind(view: View): FragmentHistoryVersionBinding = DataBindingUtil.bind(view)!!
    }
}
