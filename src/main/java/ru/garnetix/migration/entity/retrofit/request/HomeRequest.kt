package ru.garnetix.migration.entity.retrofit.request

import com.google.android.gms.maps.model.LatLng
import ru.garnetix.migration.data.RepositoryImpl

/** The home widgets of the chosen city, near the location when it is known. */
class HomeRequest(latLng: LatLng?) : HashMap<String, String>() {
    init {
        put("city", RepositoryImpl.getInstance().city.id.toString())
        if (latLng != null) {
            put("lat", latLng.latitude.toString())
            put("lng", latLng.longitude.toString())
        }
    }
}
