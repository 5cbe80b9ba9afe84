/*
 * Maps binding layouts to their binding classes for the data binding runtime. getDataBinder builds
 * a binding from a layout id and its inflated root view. getLayoutId turns a root view's tag into
 * a layout id. convertBrIdToString names BR ids. The two layout lists are kept in step by hand, so
 * adding a binding layout means adding it to both.
 */
package androidx.databinding

import android.view.View
import ru.garnetix.BR
import ru.garnetix.R

/**
 * DataBindingUtil's static initializer does `new androidx.databinding.DataBinderMapperImpl()`; the data
 * binding compiler normally generates it. Hand-written: one entry per binding layout.
 */
class DataBinderMapperImpl : DataBinderMapper() {
    /**
     * Each branch wraps the already inflated single root view. Any layout id not listed yields
     * null.
     */
    override fun getDataBinder(component: DataBindingComponent?, view: View, layoutId: Int): ViewDataBinding? =
        when (layoutId) {
            // sign-in
            R.layout.fragment_welcome -> ru.garnetix.databinding.FragmentWelcomeBinding(component, view)
            // home
            // catalog
            R.layout.fragment_catalog_mvvm -> ru.garnetix.databinding.FragmentCatalogMvvmBinding(component, view)
            R.layout.fragment_catalog_map_v2 -> ru.garnetix.databinding.FragmentCatalogMapV2Binding(component, view)
            R.layout.dialog_cluster -> ru.garnetix.databinding.DialogClusterBinding(component, view)
            R.layout.dialog_bottom_container -> ru.garnetix.databinding.DialogBottomContainerBinding(component, view)
            // company
            // booking
            // group sessions
            // entries
            // chats
            // more
            R.layout.fragment_more -> ru.garnetix.databinding.FragmentMoreBinding(component, view)
            R.layout.fragment_profile -> ru.garnetix.databinding.FragmentProfileBinding(component, view)
            R.layout.fragment_history_version -> ru.garnetix.databinding.FragmentHistoryVersionBinding(component, view)
            R.layout.dialog_update_version -> ru.garnetix.databinding.DialogUpdateVersionBinding(component, view)
            else -> null
        }

    /**
     * Layouts with several root views are never bound here; none of the listed layouts is handled
     * from multiple roots.
     */
    override fun getDataBinder(component: DataBindingComponent?, views: Array<out View>, layoutId: Int): ViewDataBinding? = null

    override fun getLayoutId(tag: String?): Int = when (tag) {
        // sign-in
        "layout/fragment_welcome_0" -> R.layout.fragment_welcome
        // home
        // catalog
        "layout/fragment_catalog_mvvm_0" -> R.layout.fragment_catalog_mvvm
        "layout/fragment_catalog_map_v2_0" -> R.layout.fragment_catalog_map_v2
        "layout/dialog_cluster_0" -> R.layout.dialog_cluster
        "layout/dialog_bottom_container_0" -> R.layout.dialog_bottom_container
        // company
        // booking
        // group sessions
        // entries
        // chats
        // more
        "layout/fragment_more_0" -> R.layout.fragment_more
        "layout/fragment_profile_0" -> R.layout.fragment_profile
        "layout/fragment_history_version_0" -> R.layout.fragment_history_version
        "layout/dialog_update_version_0" -> R.layout.dialog_update_version
        else -> 0
    }

    /**
     * Only the two BR ids shown get names; any other id yields null.
     */
    override fun convertBrIdToString(localId: Int): String? = when (localId) {
        BR._all -> "_all"
        BR.viewModel -> "viewModel"
        else -> null
    }
}
