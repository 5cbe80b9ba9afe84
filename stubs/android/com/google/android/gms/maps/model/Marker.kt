// Stand-in for the Google Maps SDK (com.google.android.gms.maps.model), which no registry serves.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

/**
 * Unlike the SDK's Marker, this one has no title, snippet, tag or visibility.
 */
class Marker internal constructor(
    private val map: GoogleMap,
    val position: LatLng,
    val icon: BitmapDescriptor?
) {
    fun remove() {
        map.removeMarker(this)
    }
}

class MarkerOptions {
    var position: LatLng = LatLng(0.0, 0.0)
        private set
    var icon: BitmapDescriptor? = null
        private set

    fun position(position: LatLng) = apply { this.position = position }

    fun icon(icon: BitmapDescriptor?) = apply { this.icon = icon }
}

class BitmapDescriptor internal constructor(val bitmap: android.graphics.Bitmap)

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromBitmap(bitmap: android.graphics.Bitmap) = BitmapDescriptor(bitmap)
}
