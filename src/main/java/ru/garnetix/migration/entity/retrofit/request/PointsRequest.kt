/*
 * Turns the visible map region and the filter into the query for map points; the corners of the
 * region's bounding box give the latitude and longitude ranges.
 */
package ru.garnetix.migration.entity.retrofit.request

import com.google.android.gms.maps.model.VisibleRegion
import ru.garnetix.migration.entity.Category
import ru.garnetix.migration.entity.Filter

/**
 * The catalog points inside the visible map region: lat_min, lat_max, lng_min, lng_max, zoom, and
 * search and category when given.
 */
class PointsRequest(
    region: VisibleRegion,
    filter: Filter,
    search: String?,
    category: Category?,
    zoom: Float
) : HashMap<String, String>() {
    init {
        // The southwest corner holds both minimums and the northeast corner both maximums.
        val bounds = region.latLngBounds
        put("lat_min", bounds.southwest.latitude.toString())
        put("lat_max", bounds.northeast.latitude.toString())
        put("lng_min", bounds.southwest.longitude.toString())
        put("lng_max", bounds.northeast.longitude.toString())
        put("zoom", zoom.toString())
        put("filter_changed", if (filter.isFilterChanged) "1" else "0")
        put("only_vip", if (filter.onlyVip) "1" else "0")
        put("only_workers", if (filter.onlyWorkers) "1" else "0")
        // A null or empty search is left out rather than sent empty.
        if (!search.isNullOrEmpty()) put("search", search)
        if (category != null) put("category", category.id.toString())
    }
}
