// Stand-in for the Google Maps SDK (com.google.android.gms.maps.model), which no registry serves.
package com.google.android.gms.maps.model

class VisibleRegion(
    @JvmField val nearLeft: LatLng,
    @JvmField val nearRight: LatLng,
    @JvmField val farLeft: LatLng,
    @JvmField val farRight: LatLng,
    @JvmField val latLngBounds: LatLngBounds
)

class LatLngBounds(@JvmField val southwest: LatLng, @JvmField val northeast: LatLng)
