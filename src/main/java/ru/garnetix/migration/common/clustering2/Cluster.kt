package ru.garnetix.migration.common.clustering2

import com.google.android.gms.maps.model.LatLng

/**
 * Items close to each other on screen at the current zoom. The position is the mean of the items.
 */
class Cluster<T : ClusterItem>(val items: Collection<T>) {

    val position: LatLng = LatLng(
        items.sumOf { it.position.latitude } / items.size,
        items.sumOf { it.position.longitude } / items.size
    )

    val size: Int get() = items.size
}
