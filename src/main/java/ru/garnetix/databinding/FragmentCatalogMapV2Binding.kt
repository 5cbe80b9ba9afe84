/*
 * Ties the map catalog screen to its view model in both directions. executeBindings pushes the
 * search text, the found button and the click handlers into the views, while a text watcher writes
 * typed text back into providerSearch. Three LiveData slots feed it: search (0), loaded companies
 * (1) and city level (2). Their observer sets bit 1 shl slot, the viewModel setter sets 8, and
 * invalidateAll sets 16. Pending bits are taken under a lock, and each block runs only when one of
 * its bits is set.
 */
package ru.garnetix.databinding

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import com.google.android.gms.maps.MapView
import ru.garnetix.BR
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.migration.module.navigation.catalog.map.MapCatalogViewModel

/**
 * Hand-written equivalent of the generated binding of fragment_catalog_map_v2: the search text is
 * bound both ways to providerSearch, the clear button shows with a search and clears it, and the
 * found button shows the number of loaded companies (none at city level) and lists them.
 */
class FragmentCatalogMapV2Binding(component: DataBindingComponent?, root: View) :
    ViewDataBinding(component, root, 3) {

    val vMap: MapView = root.findViewById(R.id.vMap)
    val etCatalogSearch: EditText = root.findViewById(R.id.etCatalogSearch)
    val btnClearSearch: View = root.findViewById(R.id.btnClearSearch)
    val btnFound: TextView = root.findViewById(R.id.btnFound)
    val btnMe: View = root.findViewById(R.id.btnMe)
    private var dirtyFlags = 0L  // 1: search, 2: loaded companies, 4: city level, 8: viewModel, 16: all

    var viewModel: MapCatalogViewModel? = null
        set(value) {
            field = value
            synchronized(this) { dirtyFlags = dirtyFlags or 8L }
            notifyPropertyChanged(BR.viewModel)
            super.requestRebind()
        }

    init {
        root.tag = null
        setRootTag(root)
        etCatalogSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val search = viewModel?.providerSearch ?: return
                // Writing only on a real difference ends the loop in which executeBindings sets
                // the text and the watcher writes the same value back.
                if (search.value != s.toString()) search.value = s.toString()
            }
        })
        invalidateAll()
    }

    override fun invalidateAll() {
        synchronized(this) { dirtyFlags = 16L }
        requestRebind()
    }

    override fun hasPendingBindings(): Boolean = synchronized(this) { dirtyFlags != 0L }

    override fun setVariable(variableId: Int, value: Any?): Boolean =
        if (variableId == BR.viewModel) {
            viewModel = value as MapCatalogViewModel?
            true
        } else false

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int): Boolean {
        // Slot 0 sets bit 1, slot 1 sets bit 2 and slot 2 sets bit 4, matching the meanings in the
        // dirtyFlags comment.
        synchronized(this) { dirtyFlags = dirtyFlags or (1L shl localFieldId) }
        return true
    }

    override fun executeBindings() {
        val flags = synchronized(this) { dirtyFlags.also { dirtyFlags = 0L } }
        val vm = viewModel
        // 25 is bits 1, 8 and 16, so this block runs for a search change, a new view model or a
        // full invalidate.
        if (flags and 25L != 0L) {
            val search = vm?.providerSearch
            updateLiveDataRegistration(0, search)
            val text = search?.value ?: ""
            // The EditText is written only when it differs, which avoids resetting the cursor and
            // firing the watcher for an unchanged value.
            if (etCatalogSearch.text.toString() != text) etCatalogSearch.setText(text)
            btnClearSearch.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        }
        // 30 is bits 2, 4, 8 and 16, so a change to either the companies or the city level
        // refreshes the found button.
        if (flags and 30L != 0L) {
            val loaded = vm?.providerLoadedCompanies
            val cityLevel = vm?.providerCityLevel
            updateLiveDataRegistration(1, loaded)
            updateLiveDataRegistration(2, cityLevel)
            val count = loaded?.value?.size ?: 0
            // For example, 5 loaded companies with city level false show the button, while the
            // same 5 at city level hide it.
            btnFound.visibility = if (count == 0 || cityLevel?.value == true) View.GONE else View.VISIBLE
            btnFound.text = Garnetix.getStr(R.string.found, count)
        }
        // 24 is bits 8 and 16, so listeners are replaced only when the view model changes or
        // everything is invalidated.
        if (flags and 24L != 0L) {
            // The lambdas capture vm from this pass, so a new view model takes effect only after
            // the next rebind that runs this block.
            btnClearSearch.setOnClickListener { vm?.clearSearch() }
            btnFound.setOnClickListener { vm?.onFoundButtonClicked() }
        }
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentCatalogMapV2Binding =
            DataBindingUtil.inflate(inflater, R.layout.fragment_catalog_map_v2, parent, attachToParent)

        @JvmStatic
        fun bind(view: View): FragmentCatalogMapV2Binding = DataBindingUtil.bind(view)!!
    }
}
