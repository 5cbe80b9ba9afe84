package ru.garnetix.migration.common

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import java.util.Locale
import ru.garnetix.migration.common.core.BaseAppFragment

/**
 * A fragment that follows the device location while it is resumed and reports each fix as an Address.
 * Without the permission it asks for it once (request code 1) when needUiAccess is set; the result
 * comes back to the subclass's onRequestPermissionsResult, and the next resume starts following.
 */
abstract class LocationFragment : BaseAppFragment() {

    /** The latest fix, null until the first one arrives. */
    var myLastLocation: Location? = null
        private set

    /** Whether this screen may ask the user for the location permission. */
    var needUiAccess = true

    private var asked = false

    private val listener = LocationListener { onFix(it) }

    abstract fun onLocationChanged(location: Address)

    @SuppressLint("MissingPermission")
    override fun onResume() {
        super.onResume()
        if (!hasPermission()) {
            if (needUiAccess && !asked) {
                asked = true
                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 1)
            }
            return
        }
        val manager = requireContext().applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = manager.getProviders(true)
        providers.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }?.let { onFix(it) }
        for (provider in providers) manager.requestLocationUpdates(provider, 10_000L, 100f, listener)
    }

    override fun onPause() {
        super.onPause()
        (requireContext().applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(listener)
    }

    private fun hasPermission() =
        requireContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            requireContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun onFix(location: Location) {
        myLastLocation = location
        onLocationChanged(Address(Locale.getDefault()).apply {
            latitude = location.latitude
            longitude = location.longitude
        })
    }
}
