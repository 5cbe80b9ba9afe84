// Stand-in for the Google Maps SDK (com.google.android.gms.maps), which no registry serves.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng

/** A camera change: a new target and/or zoom applied to the current camera. */
class CameraUpdate internal constructor(private val target: LatLng?, private val zoom: Float?) {

    internal fun applyTo(camera: CameraPosition) =
        CameraPosition(target ?: camera.target, zoom ?: camera.zoom)
}

object CameraUpdateFactory {

    @JvmStatic
    fun newLatLng(latLng: LatLng) = CameraUpdate(latLng, null)

    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(latLng, zoom)

    @JvmStatic
    fun newCameraPosition(cameraPosition: CameraPosition) =
        CameraUpdate(cameraPosition.target, cameraPosition.zoom)
}
