/*
 * Ties the catalog screen to its view model in both directions. executeBindings writes the search
 * text, the city name and the click handlers, and a text watcher writes typed text back into
 * providerSearch. The search LiveData is slot 0 and the city is slot 1, and their observer sets
 * bit 1 shl slot; the viewModel setter sets 4 and invalidateAll sets 8. Pending bits are read and
 * cleared under a lock on the binding before the blocks that need them run.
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
import androidx.recyclerview.widget.RecyclerView
import ru.garnetix.BR
import ru.garnetix.R
import ru.garnetix.migration.module.navigation.catalog.CatalogViewModel

/**
 * Hand-written equivalent of the generated binding of fragment_catalog_mvvm: the search text is
 * bound both ways to providerSearch, the city row shows providerCity and opens the city choice,
 * the filter button opens the filter.
 */
class FragmentCatalogMvvmBinding(component: DataBindingComponent?, root: View) :
    ViewDataBinding(component, root, 2) {

    val companies: RecyclerView = root.findViewById(R.id.companies)
    val etCatalogSearch: EditText = root.findViewById(R.id.etCatalogSearch)
    val tvCity: TextView = root.findViewById(R.id.tvCity)
    val btnFilter: View = root.findViewById(R.id.btnFilter)
    private var dirtyFlags = 0L  // 1: search, 2: city, 4: viewModel, 8: all

    var viewModel: CatalogViewModel? = null
        set(value) {
            field = value
            synchronized(this) { dirtyFlags = dirtyFlags or 4L }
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
                // A null search value counts as empty, so an empty field does not overwrite a null
                // value, while any other difference is written. The check also stops
                // executeBindings and the watcher from echoing the same text back and forth.
                if ((search.value ?: "") != s.toString()) search.value = s.toString()
            }
        })
        invalidateAll()
    }

    override fun invalidateAll() {
        synchronized(this) { dirtyFlags = 8L }
        requestRebind()
    }

    override fun hasPendingBindings(): Boolean = synchronized(this) { dirtyFlags != 0L }

    override fun setVariable(variableId: Int, value: Any?): Boolean =
        if (variableId == BR.viewModel) {
            viewModel = value as CatalogViewModel?
            true
        } else false

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int): Boolean {
        // Slot 0 gives bit 1 and slot 1 gives bit 2.
        synchronized(this) { dirtyFlags = dirtyFlags or (1L shl localFieldId) }
        return true
    }

    override fun executeBindings() {
        val flags = synchronized(this) { dirtyFlags.also { dirtyFlags = 0L } }
        val vm = viewModel
        // 13 is bits 1, 4 and 8: a search change, a new view model or a full invalidate.
        if (flags and 13L != 0L) {
            val search = vm?.providerSearch
            updateLiveDataRegistration(0, search)
            val text = search?.value ?: ""
            if (etCatalogSearch.text.toString() != text) etCatalogSearch.setText(text)
        }
        // 14 is bits 2, 4 and 8, so a search change on its own leaves the city text untouched.
        if (flags and 14L != 0L) {
            val city = vm?.providerCity
            updateLiveDataRegistration(1, city)
            // A missing view model or city value clears the text.
            tvCity.text = city?.value
        }
        // 12 is bits 4 and 8. The listeners capture vm from this pass, so they follow a new view
        // model only after it is rebound.
        if (flags and 12L != 0L) {
            tvCity.setOnClickListener { vm?.onCityClicked() }
            btnFilter.setOnClickListener { vm?.onFilterClicked() }
        }
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentCatalogMvvmBinding =
            DataBindingUtil.inflate(inflater, R.layout.fragment_catalog_mvvm, parent, attachToParent)

        @JvmStatic
        fun bind(view: View): FragmentCatalogMvvmBinding = DataBindingUtil.bind(view)!!
    }
}
