// Stand-in for the Google Maps SDK's Projection (com.google.android.gms.maps), which no registry serves.
// Web Mercator with 256dp tiles: the visible region follows from camera, zoom and view size.
package com.google.android.gms.maps

import android.graphics.Point
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.VisibleRegion
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Maps LatLng to screen pixels and back by Web Mercator around the camera target, 256dp per tile;
 * unlike the SDK it ignores bearing and tilt, which this CameraPosition lacks.
 */
class Projection internal constructor(
    private val camera: CameraPosition,
    private val width: Int,
    private val height: Int,
    density: Float
) {
    private val worldSize = 256.0 * density * 2.0.pow(camera.zoom.toDouble())

    private fun worldX(lng: Double) = (lng + 180.0) / 360.0 * worldSize

    private fun worldY(lat: Double): Double {
        val s = sin(lat.coerceIn(-85.0511, 85.0511) * PI / 180.0)
        return (0.5 - ln((1 + s) / (1 - s)) / (4 * PI)) * worldSize
    }

    fun toScreenLocation(latLng: LatLng): Point = Point(
        (worldX(latLng.longitude) - worldX(camera.target.longitude) + width / 2.0).roundToInt(),
        (worldY(latLng.latitude) - worldY(camera.target.latitude) + height / 2.0).roundToInt()
    )

    fun fromScreenLocation(point: Point): LatLng {
        val x = point.x - width / 2.0 + worldX(camera.target.longitude)
        val y = point.y - height / 2.0 + worldY(camera.target.latitude)
        val lng = x / worldSize * 360.0 - 180.0
        val lat = (2 * atan(exp((0.5 - y / worldSize) * 2 * PI)) - PI / 2) * 180.0 / PI
        return LatLng(lat, lng)
    }

    val visibleRegion: VisibleRegion
        get() {
            val farLeft = fromScreenLocation(Point(0, 0))
            val farRight = fromScreenLocation(Point(width, 0))
            val nearLeft = fromScreenLocation(Point(0, height))
            val nearRight = fromScreenLocation(Point(width, height))
            return VisibleRegion(nearLeft, nearRight, farLeft, farRight, LatLngBounds(nearLeft, farRight))
        }
}
