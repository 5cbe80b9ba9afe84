package ru.garnetix.migration.common.clustering2

import com.google.android.gms.maps.model.LatLng

/**
 * A point that ClusterManager can place on the map.
 */
interface ClusterItem {
    val position: LatLng
}
