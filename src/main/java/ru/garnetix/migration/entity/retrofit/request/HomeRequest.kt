package ru.garnetix.migration.entity.retrofit.request

import com.google.android.gms.maps.model.LatLng

/** The home widgets, near the location when it is known. */
class HomeRequest(latLng: LatLng?) : HashMap<String, String>() {
    init {
        if (latLng != null) {
            put("lat", latLng.latitude.toString())
            put("lng", latLng.longitude.toString())
        }
    }
}
