/*
 * Shows the catalog as a Google map whose points are grouped by a cluster manager, and opens the
 * filter screen and company dialogs when its view model asks. The filter and category arrive as
 * arguments, are copied to the view model in onCreate, and may later be replaced by a "FILTER"
 * fragment result. Once the map view returns its map, camera-idle events and cluster taps pass the
 * visible region and zoom to the view model, which answers through the MapCatalogView methods at
 * the end. The embedded map view gets each lifecycle event forwarded by hand from the matching
 * override.
 */
package ru.garnetix.migration.module.navigation.catalog.map

import android.Manifest
import android.content.pm.PackageManager
import android.location.Address
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.core.app.ActivityCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import kotlinx.android.synthetic.main.fragment_catalog_map_v2.*
import ru.garnetix.R
import ru.garnetix.databinding.FragmentCatalogMapV2Binding
import ru.garnetix.migration.common.LocationFragment
import ru.garnetix.migration.common.clustering2.ClusterManager
import ru.garnetix.migration.common.getParcelableExtra
import ru.garnetix.migration.entity.Category
import ru.garnetix.migration.entity.Company
import ru.garnetix.migration.entity.Filter
import ru.garnetix.migration.entity.company.CompanyInfo
import ru.garnetix.migration.entity.retrofit.response.PointsResponse
import ru.garnetix.migration.module.navigation.catalog.filter.FilterFragment
import ru.garnetix.migration.module.navigation.catalog.map.cluster.ClusterDialog
import ru.garnetix.migration.module.navigation.catalog.map.container.CompanyBottomDialog
import ru.garnetix.util.AnalyticsHelper

class MapCatalogFragment : LocationFragment(), MapCatalogView, OnMapReadyCallback {

    companion object {
        /**
         * Both keys are read back in onCreate, where a missing filter falls back to a new Filter()
         * and a missing category stays null.
         */
        fun newInstance(
            filter: Filter = Filter(),
            category: Category? = null

        ): MapCatalogFragment {
            return MapCatalogFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("category", category)
                    putParcelable("filter", filter)
                }
            }
        }
    }

    override val viewModel by lazy {
        ViewModelProvider(this)[MapCatalogViewModel::class.java]
    }

    /**
     * Null until onMapReady runs, so every use outside that callback goes through a safe call.
     */
    private var map: GoogleMap? = null
    private lateinit var binding: FragmentCatalogMapV2Binding
    private lateinit var clusterManager: ClusterManager<PointsResponse.Point>
    /**
     * Set only when the options menu is inflated, which may happen before or after onViewCreated,
     * so setupFilter tolerates null and is called from both places.
     */
    var tvBadge: View? = null

    override fun onResume() {
        super.onResume()
        getContext().setCurrentTitle(getString(R.string.map))
        vMap?.onResume()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        needUiAccess = false
        viewModel.filter = arguments?.getParcelableExtra("filter", Filter::class.java) ?: Filter()
        viewModel.category = arguments?.getParcelableExtra("category", Category::class.java)

        registerFilter()
    }

    private fun registerFilter() {
        // Listens on the activity's fragment manager, bound to this fragment's lifecycle; a result
        // bundle without a "filter" parcel is ignored.
        requireActivity().supportFragmentManager.setFragmentResultListener("FILTER", this) { _, bundle ->
            bundle.getParcelableExtra("filter", Filter::class.java)?.let {
                viewModel.onFilterReceived(it)
                setupFilter()
            }

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_catalog_map_v2, container, false)
        AnalyticsHelper.sendView("Каталог: карта", this)
        // The non-null assertion throws if the inflated layout is not a data-binding layout.
        binding = DataBindingUtil.bind(v)!!
        binding.lifecycleOwner = viewLifecycleOwner
        binding.viewModel = viewModel
        return v
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_filter, menu)
        val filter = menu.findItem(R.id.filter)
        filter.setActionView(R.layout.view_menu_filter)
        val actionView = filter.actionView
        tvBadge = actionView?.findViewById(R.id.tvBadge)
        actionView?.setOnClickListener {
            viewModel.onFilterItemClicked()
        }
        setupFilter()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val mapViewBundle = savedInstanceState?.getBundle("mapViewSaveState")
        // Restores the last search text kept by the view model, or clears the field when there is
        // none.
        etCatalogSearch.setText(viewModel.providerSearch.value ?: "")
        etCatalogSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH)
                viewModel.resetAndLoad()
            // Returning false leaves the event unconsumed, so the keyboard's default handling
            // still runs after the search starts.
            false
        }
        btnMe?.setOnClickListener {
            // Does nothing until a location has been received.
            val location = myLastLocation ?: return@setOnClickListener
            map?.animateCamera(CameraUpdateFactory.newLatLng(LatLng(location.latitude, location.longitude)))
        }
        setupFilter()
        // The saved bundle is null on first creation.
        vMap.onCreate(mapViewBundle)
        vMap.getMapAsync(this)
    }

    private fun setupFilter() {
        // The badge is hidden only when the filter is unchanged and no category is set; either one
        // alone shows it.
        tvBadge?.visibility =
            if (!viewModel.filter.isFilterChanged && viewModel.category == null) View.GONE else View.VISIBLE
    }

    override fun onLocationChanged(location: Address) {
        viewModel.onNewLocation(location)
    }


    override fun onMapReady(map: GoogleMap) {
        this.map = map
        // The blue my-location layer is turned on only when both fine and coarse location
        // permissions are granted.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.isMyLocationEnabled = true
        }
        // The built-in button is hidden; btnMe moves the camera to the last known location
        // instead.
        map.uiSettings.isMyLocationButtonEnabled = false
        // Must be built before viewModel.onMapReady, which receives it.
        clusterManager = ClusterManager(getContext(), map)
        viewModel.onMapReady(clusterManager)
        if (viewModel.repository.isDarkTheme()) {
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.dark_map_style))
        } else {
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.day_map_style))
        }

        clusterManager.setOnClusterClickListener { cluster ->
            val zoom = if (map.cameraPosition.zoom > 15f) map.cameraPosition.zoom else map.cameraPosition.zoom + 1
            val cameraPosition = CameraPosition.Builder()
                .target(cluster.position)
                .zoom(zoom)
                .build()
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), object : GoogleMap.CancelableCallback {
                override fun onFinish() {
                    // Reloads points for the new viewport once the animation completes; a
                    // cancelled animation triggers no reload here.
                    viewModel.loadCatalog(map.projection.visibleRegion, map.cameraPosition.zoom)
                }

                override fun onCancel() {
                }
            })

            // Zoomed in far enough: show the companies of the cluster, VIP ones first
            if (map.cameraPosition.zoom > 15f) {
                val items = cluster.items
                val point = items.first()
                if (!point.isCity)
                    viewModel.loadCompanies(items.sortedByDescending { it.vip }.map { it.id })
            }
            true
        }
        clusterManager.setOnClusterItemClickListener { point ->
            val cameraPosition = CameraPosition.Builder()
                .target(point.position)
                .zoom(
                    if (point.isCity)
                        13f
                    else {
                        // A city point always goes to zoom 13; any other point goes to at least
                        // 16, so zoom 14 becomes 16 while 17.5 is kept.
                        if (map.cameraPosition.zoom > 16f) map.cameraPosition.zoom else 16f
                    }
                )
                .build()
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), object : GoogleMap.CancelableCallback {
                override fun onFinish() {
                    if (!point.isCity)
                        // Company details are requested only for non-city points, after the camera
                        // arrives.
                        viewModel.loadCompanies(listOf(point.id))
                }

                override fun onCancel() {
                }
            })
            true
        }
        // The first view centres on the repository's city at zoom 13, before the idle listener is
        // attached.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(viewModel.repository.getCity().latLng, 13f))

        // Fires after every camera move, including the initial one and those from the tap
        // handlers, so each settled viewport is reloaded.
        map.setOnCameraIdleListener {
            viewModel.loadCatalog(map.projection.visibleRegion, map.cameraPosition.zoom)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The map view writes its state into this nested bundle, stored under the key that
        // onViewCreated reads back.
        var mapViewBundle = Bundle(outState)
        outState.putBundle("mapViewSaveState", mapViewBundle)
        vMap?.onSaveInstanceState(mapViewBundle)
        super.onSaveInstanceState(outState)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        vMap?.onLowMemory()
    }

    override fun onStart() {
        super.onStart()
        vMap?.onStart()
    }

    override fun onPause() {
        super.onPause()
        vMap?.onPause()
    }

    override fun onStop() {
        super.onStop()
        vMap?.onStop()
    }

    override fun onDestroyView() {
        // Called before super so the map view is torn down while the view hierarchy still exists.
        vMap?.onDestroy()
        super.onDestroyView()
    }

    override fun showFilter(filter: Filter, category: Category?) {
        parent.replaceFragment(FilterFragment.newInstance(filter, category, true))
    }

    override fun invalidate() {
        // Removes everything drawn on the map, then asks for points of the current viewport again;
        // both steps do nothing before the map is ready.
        map?.clear()
        map?.let {
            viewModel.loadCatalog(it.projection.visibleRegion, it.cameraPosition.zoom)
        }
    }

    override fun showCompaniesDialog(list: ArrayList<Company>, companies: List<Int>) {
        // A copy, since a single point's list is not an ArrayList.
        ClusterDialog.newInstance(list, ArrayList(companies)).show(childFragmentManager)
    }

    override fun showCompanyDialog(data: CompanyInfo) {
        CompanyBottomDialog.newInstance(data).show(childFragmentManager)
    }
}
