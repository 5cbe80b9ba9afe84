/*
 * Feeds a cluster dialog's company list from its view model. The viewModel setter and the LiveData
 * observer both set dirty bits and request a rebind. executeBindings later takes the bits and
 * passes the current companies to ClusterDialog.bindCompanies. The mask is read and reset under a
 * lock on the binding, so a change that arrives during a rebind stays set for the next pass.
 */
package ru.garnetix.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingComponent
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import ru.garnetix.BR
import ru.garnetix.R
import ru.garnetix.migration.module.navigation.catalog.map.cluster.ClusterDialog
import ru.garnetix.migration.module.navigation.catalog.map.cluster.ClusterViewModel

/**
 * Hand-written equivalent of the generated binding of dialog_cluster: the list gets the loaded
 * companies through the cluster_companies binding adapter.
 */
class DialogClusterBinding(component: DataBindingComponent?, root: View) :
    ViewDataBinding(component, root, 1) {

    val rvList: RecyclerView = root.findViewById(R.id.rvList)
    /**
     * Any non-zero value means a rebind is due.
     */
    private var dirtyFlags = 0L  // 1: companies, 2: viewModel, 4: all

    var viewModel: ClusterViewModel? = null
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
        if (variableId == BR.viewModel) {
            viewModel = value as ClusterViewModel?
            true
        } else false

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int): Boolean {
        // Sets the companies bit for any local field id, because slot 0 is the only one
        // registered.
        synchronized(this) { dirtyFlags = dirtyFlags or 1L }
        return true
    }

    override fun executeBindings() {
        val flags = synchronized(this) { dirtyFlags.also { dirtyFlags = 0L } }
        // Any of the three bits rebinds the list. For example, setting viewModel leaves flags at
        // 2, and 2 and 7 = 2, so the list is bound again.
        if (flags and 7L != 0L) {
            val companies = viewModel?.providerCompanies
            // Re-pointing slot 0 at the current LiveData drops the observer on a previous view
            // model's list, and a null view model clears the slot.
            updateLiveDataRegistration(0, companies)
            ClusterDialog.bindCompanies(rvList, companies?.value)
        }
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): DialogClusterBinding =
            DataBindingUtil.inflate(inflater, R.layout.dialog_cluster, parent, attachToParent)

        @JvmStatic
        fun bind(view: View): DialogClusterBinding = DataBindingUtil.bind(view)!!
    }
}
