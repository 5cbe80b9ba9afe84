// Stand-in for the Google Maps SDK (com.google.android.gms.maps), which no registry serves.
package com.google.android.gms.maps

fun interface OnMapReadyCallback {
    fun onMapReady(map: GoogleMap)
}
