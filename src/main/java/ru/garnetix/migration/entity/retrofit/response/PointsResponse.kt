package ru.garnetix.migration.entity.retrofit.response

import ru.garnetix.migration.common.clustering2.ClusterItem
import com.google.android.gms.maps.model.LatLng

/** The map points of the visible region: cities (when zoomed out) and companies. */
class PointsResponse : BaseResponse<PointsResponse.Data>() {
    class Data(var points: ArrayList<Point> = ArrayList())

    /** A data class, so that equal points merge when a reloaded list is added again. */
    data class Point(
        var id: Int = 0,
        var isCity: Boolean = false,
        var vip: Int = 0,
        var type: Int = 0,
        override var position: LatLng = LatLng(0.0, 0.0)
    ) : ClusterItem
}
