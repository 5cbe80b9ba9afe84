package ru.garnetix.migration.entity.retrofit.request

import com.google.android.gms.maps.model.LatLng
import ru.garnetix.migration.entity.Category
import ru.garnetix.migration.entity.Filter

/**
 * A page of the catalog: city, limit, offset, the filter's choices, and search, category and the
 * location (for distances) when given.
 */
class CatalogRequest(
    city: Int,
    category: Category?,
    search: String?,
    filter: Filter,
    location: LatLng?,
    limit: Int,
    offset: Int
) : HashMap<String, String>() {
    init {
        put("city", city.toString())
        put("limit", limit.toString())
        put("offset", offset.toString())
        put("only_vip", if (filter.onlyVip) "1" else "0")
        put("only_workers", if (filter.onlyWorkers) "1" else "0")
        put("sort", filter.sort.toString())
        if (!search.isNullOrEmpty()) put("search", search)
        if (category != null) put("category", category.id.toString())
        if (location != null) {
            put("lat", location.latitude.toString())
            put("lng", location.longitude.toString())
        }
    }
}
