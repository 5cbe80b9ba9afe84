/*
 * Hosts the company catalog: it passes the starting category and search text to CatalogViewModel
 * and shows its company list in a grid where headers and VIP companies take two spans. Pages are
 * loaded through Paging, which forwards limit and offset to the view model. Search, map, favorite
 * and company taps go to the view model, which calls back through CatalogView to navigate or
 * update paging. Filter and city choices return as fragment results on the activity's fragment
 * manager, and location updates from LocationFragment are forwarded as well.
 */
package ru.garnetix.migration.module.navigation.catalog

import android.content.pm.PackageManager
import android.location.Address
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.databinding.FragmentCatalogMvvmBinding
import ru.garnetix.fragment.wrapper.CompanyWrapper
import ru.garnetix.migration.common.ErrorView
import ru.garnetix.migration.common.LocationFragment
import ru.garnetix.migration.common.Paging
import ru.garnetix.migration.common.getParcelableExtra
import ru.garnetix.migration.common.recycler.GridSpanDecoration
import ru.garnetix.migration.entity.Category
import ru.garnetix.migration.entity.Filter
import ru.garnetix.migration.entity.catalog.CatalogCompany
import ru.garnetix.migration.entity.catalog.CatalogHeader
import ru.garnetix.migration.module.auth.city.ChooseCityFragment
import ru.garnetix.migration.module.navigation.catalog.filter.FilterFragment
import ru.garnetix.migration.module.navigation.catalog.list.adapter.ListAdapter
import ru.garnetix.migration.module.navigation.catalog.map.MapCatalogFragment

class CatalogFragment : LocationFragment(), CatalogView, ErrorView.ErrorListener,
    Toolbar.OnMenuItemClickListener {

    companion object {
        /**
         * Both values are optional; a null category or search is stored as null and read back in
         * onCreate.
         */
        fun newInstance(category: Category? = null, searchQuery: String? = null) =
            CatalogFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("category", category)
                    putString("SEARCH", searchQuery)
                }
            }
    }

    private var binding: FragmentCatalogMvvmBinding? = null
    /**
     * Resolved on first use through a ViewModelProvider scoped to this fragment, so the same view
     * model outlives view recreation.
     */
    private val viewModelDelegate = lazy { ViewModelProvider(this).get(CatalogViewModel::class.java) }
    override val viewModel by viewModelDelegate
    private var paging: Paging? = null
    /**
     * Created with the fragment and reused across its views; taps are routed to the view model.
     */
    private val listAdapter = ListAdapter(object : CompanyClickListener {
        override fun onCompanyClicked(companyId: Int, name: String?) {
            viewModel.onCompanyClicked(companyId, name)
        }

        override fun onFavoriteClicked(companyId: Int) {
            viewModel.changeFavorite(companyId)
        }
    })

    override fun onResume() {
        super.onResume()
        context.setCurrentTitle(R.string.catalog)
        // When this fragment is the first in its parent's child stack there is nothing to go back
        // to, so the navigation icon is removed.
        if (parentFragment?.childFragmentManager?.backStackEntryCount == 0) navigationIcon = null
        registerFilter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are copied into the view model's LiveData each time the fragment is created.
        viewModel.providerCategory.value = arguments?.getParcelableExtra("category", Category::class.java)
        viewModel.providerSearch.value = arguments?.getString("SEARCH")

        if (parentFragment?.childFragmentManager?.backStackEntryCount == 0) bottomNavigationEnabled = true

        registerCity()

        // Every load-more request from the paging becomes a catalog load with the given limit and
        // offset.
        paging = object : Paging() {
            override fun onLoadMore(limit: Int, offset: Int) {
                viewModel.loadCatalog(limit, offset)
            }
        }
    }

    override fun onLocationChanged(location: Address) {
        viewModel.onNewLocation(location)
    }

    private fun registerFilter() {
        // Registered with this fragment as lifecycle owner, so results arrive only while it is
        // started and the listener goes away when it is destroyed. A result without a "filter"
        // value is ignored. Registered on each resume, as the map's listener for the key replaces it.
        requireActivity().supportFragmentManager.setFragmentResultListener(
            "FILTER",
            this
        ) { _, result ->
            val filter = result.getParcelableExtra("filter", Filter::class.java)
            if (filter != null) viewModel.onFilterReceived(filter)
        }
    }

    private fun registerCity() {
        // Registered once in onCreate, unlike the filter listener; any CITY result triggers a city
        // change whatever its contents.
        requireActivity().supportFragmentManager.setFragmentResultListener(
            "CITY",
            this
        ) { _, _ -> viewModel.onCityChanged() }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_catalog_mvvm, container, false)
        binding = DataBindingUtil.bind(view)
        // Uses the view's lifecycle, so bound LiveData stops updating once the view is destroyed.
        binding!!.lifecycleOwner = viewLifecycleOwner
        binding!!.viewModel = viewModel
        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.catalog_menu, menu)
        // Menu clicks on the shared toolbar are sent to onMenuItemClick.
        context.getToolbar().setOnMenuItemClickListener(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<RecyclerView>(R.id.companies).adapter = listAdapter
        val manager = view.findViewById<RecyclerView>(R.id.companies)
            .layoutManager as GridLayoutManager
        view.findViewById<RecyclerView>(R.id.companies)
            .addItemDecoration(GridSpanDecoration(Garnetix.getDimen(R.dimen.margin_16dp)))
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {

            // Headers and VIP companies span two columns, the rest one. For example, a header at
            // position 0 gives 2 and a non-VIP company gives 1. With no list yet, both checks see
            // null and the result is 1.
            override fun getSpanSize(position: Int): Int {
                return if (viewModel.providerCompanies.value?.get(position) is CatalogHeader
                    || (viewModel.providerCompanies.value?.get(position) as CatalogCompany?)
                        ?.vipTariff == true
                ) {
                    2
                } else {
                    1
                }
            }
        }

        view.findViewById<EditText>(R.id.etCatalogSearch).setText(viewModel.providerSearch.value ?: "")
        // Returning false leaves the action unconsumed, so the default IME handling still runs
        // after the reload.
        view.findViewById<EditText>(R.id.etCatalogSearch).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                viewModel.resetAndLoad()
            }

            return@setOnEditorActionListener false
        }

        paging?.bindRecyclerView(view.findViewById(R.id.companies))
        initObservers()
    }

    private fun initObservers() {
        // Observed with the view lifecycle, so each new view gets its own observer and the old one
        // is removed with its view.
        viewModel.providerCompanies.observe(viewLifecycleOwner) { listAdapter.setItems(it) }
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.map) viewModel.onMapClicked()
        // Always returns false, so the map item is not marked as consumed.
        return false
    }

    override fun openCompany(companyId: Int, name: String?) {
        // A null name means no company screen is opened.
        name?.let {
            parent.replaceFragment(
                CompanyWrapper.newInstance(companyId, name)
            )
        }
    }

    override fun updatePaging(count: Int) {
        paging?.updateState(count)
    }

    override fun openFilter(filter: Filter, category: Category?) {
        parent.replaceFragment(FilterFragment.newInstance(filter, category))
    }

    override fun onReloadView() {
        // A retry from the error view asks the paging to load again.
        paging?.load()
    }

    override fun openMap(filter: Filter, category: Category?) {
        parent.replaceFragment(MapCatalogFragment.newInstance(filter, category))
    }

    override fun openCity() {
        parent.replaceFragment(ChooseCityFragment.newInstance())
    }

    override fun invalidate() {
        // Clears the paging state first, then asks it to load again.
        paging?.reset()
        paging?.load()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // 1 is the location permission request
        if (requestCode == 1) {
            // The view model is told only when it is granted and location is also enabled on the device.
            if (PackageManager.PERMISSION_GRANTED in grantResults && Garnetix.isLocationEnabled()) viewModel.onPermissionReceived()
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        binding = null
    }
}
