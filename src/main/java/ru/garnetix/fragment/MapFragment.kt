/*
 * Shows one company's location on a Google map. newInstance stores the company's coordinates and
 * name in the arguments. onCreateView creates the map view. Its onCreate, onResume, onPause,
 * onLowMemory and onDestroy calls are passed on from the fragment's matching callbacks. The map is
 * requested in onViewCreated. onMapReady then applies the dark style when needed, places the
 * marker and camera, wires the find-me button and enables the my-location layer. The find-me
 * button recenters on the last known location held by the LocationFragment base class.
 */
package ru.garnetix.fragment

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Address
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.MarkerOptions

import kotlinx.android.synthetic.main.fragment_map.*
import kotlinx.android.synthetic.main.fragment_map.view.*

import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.migration.common.BlankViewModel
import ru.garnetix.migration.common.getParcelableExtra
import ru.garnetix.migration.common.LocationFragment
import ru.garnetix.migration.data.RepositoryImpl
import ru.garnetix.migration.entity.Company
import ru.garnetix.util.AnalyticsHelper
import ru.garnetix.util.PermissionUtils

class MapFragment : LocationFragment(), OnMapReadyCallback {

    /**
     * Assigned only in onMapReady and null until then, so every use goes through a safe call.
     */
    private var googleMap: GoogleMap? = null

    override val viewModel: BlankViewModel by lazy {
        ViewModelProvider(this).get(BlankViewModel::class.java)
    }

    companion object {
        @JvmStatic
        fun newInstance(company: Company?): MapFragment {
            val bundle = Bundle()
            // Both values are null when company is null; setupMap then finds no position and adds
            // no marker.
            bundle.putParcelable("position", company?.latLng)
            bundle.putString("name", company?.name)
            val fragment = MapFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater
        .inflate(R.layout.fragment_map, container, false)
        .apply {
            // The map view's state is kept in its own nested bundle under this key, written in
            // onSaveInstanceState; it is null on first creation.
            val mapViewSaveState = savedInstanceState?.getBundle("mapViewSaveState")
            // The map view must receive onCreate before any other use.
            mapBig.onCreate(mapViewSaveState)
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The map arrives later through onMapReady, which does all map setup.
        mapBig.getMapAsync(this)
    }

    override fun onMapReady(map: GoogleMap) {
        googleMap = map

        // The raw style resource is applied only in dark theme; otherwise the default map style
        // stays.
        if (RepositoryImpl.getInstance().isDarkTheme) {
            googleMap?.setMapStyle(MapStyleOptions.loadRawResourceStyle(context, R.raw.dark_map_style))
        }

        setupMap()
        setupFindMe()
        setupLocationLayer()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AnalyticsHelper.sendView("Карта", this)
        setHasOptionsMenu(true)
    }

    /**
     * The map view writes its state into the nested bundle stored under the key that onCreateView
     * reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        var mapViewSaveState = Bundle(outState)
        outState.putBundle("mapViewSaveState", mapViewSaveState)
        mapBig.onSaveInstanceState(mapViewSaveState)
        super.onSaveInstanceState(outState)
    }

    private fun setupLocationLayer() {
        googleMap?.let { PermissionUtils.applyMyLocationLayer(it) }
    }

    private fun setupFindMe() {
        find_me_button.setOnClickListener {

            // A tap before any location is known does nothing.
            if (myLastLocation == null) return@setOnClickListener

            val currentPosition = LatLng(myLastLocation?.latitude ?: 0.0, myLastLocation?.longitude ?: 0.0)
            // newLatLng only moves the center and keeps the current zoom.
            googleMap?.animateCamera(CameraUpdateFactory.newLatLng(currentPosition))
        }
    }

    private fun setupMap() {
        val position = arguments?.getParcelableExtra("position", LatLng::class.java)
        // With no position there is no marker and no camera move, and the setting on the last line
        // of this method is skipped too.
        position ?: return
        googleMap?.addMarker(MarkerOptions()
            .icon(bitmapDescriptorFromVector(context, R.drawable.ic_marker_default))
            .position(position)
        )
        val cameraPosition = CameraPosition.Builder()
            .target(position)
            .zoom(17f)
            .build()
        googleMap?.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
        // The built-in button is hidden, so find_me_button is the way to recenter.
        googleMap?.uiSettings?.isMyLocationButtonEnabled = false
    }

    /**
     * Rasterizes a drawable at its intrinsic size, so a 48x48 px drawable becomes a 48x48 ARGB
     * bitmap. Returns null when the drawable can't be loaded, and then the marker gets no custom
     * icon.
     */
    private fun bitmapDescriptorFromVector(context: Context, @DrawableRes vectorResId: Int): BitmapDescriptor? {
        return ContextCompat.getDrawable(context, vectorResId)?.run {
            // A drawable draws into its bounds, which start empty, so they must be set before
            // draw.
            setBounds(0, 0, intrinsicWidth, intrinsicHeight)
            val bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888)
            draw(Canvas(bitmap))
            BitmapDescriptorFactory.fromBitmap(bitmap)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String?>, grantResults: IntArray) {
        // Request code 1 is consumed with no action. Any other code re-applies the location layer
        // after a permission answer and is then passed to super.
        when (requestCode) {
            1 -> {
            }
            else -> {
                setupLocationLayer()
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        mapBig.onResume()
        // The screen title is set again on every resume.
        context.setCurrentTitle(Garnetix.getStr(R.string.map))
    }

    override fun onPause() {
        super.onPause()
        mapBig.onPause()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapBig.onLowMemory()
    }

    override fun onDestroyView() {
        // The map view is destroyed together with the fragment's view, and a new one is made in
        // the next onCreateView.
        mapBig.onDestroy()
        super.onDestroyView()
    }

    /**
     * Location updates don't move the map; recentering happens only through find_me_button.
     */
    override fun onLocationChanged(location: Address) {
    }
}
