// Stand-in for the Google Maps SDK's GoogleMap (com.google.android.gms.maps), which no registry serves.
// It keeps the camera and the markers, animates instantly (on the next main-loop turn, as the SDK
// reports later too), then reports the finish and the camera stop.
package com.google.android.gms.maps

import android.os.Handler
import android.os.Looper
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import kotlin.math.hypot

class GoogleMap internal constructor(private val view: MapView) {

    interface CancelableCallback {
        fun onFinish()
        fun onCancel()
    }

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    private val handler = Handler(Looper.getMainLooper())
    private val markers = ArrayList<Marker>()
    private var idleListener: OnCameraIdleListener? = null
    private var markerClickListener: OnMarkerClickListener? = null

    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f)
        internal set

    var isMyLocationEnabled: Boolean = false

    val uiSettings = UiSettings()

    var mapStyle: MapStyleOptions? = null
        private set

    val projection: Projection get() = Projection(cameraPosition, view.viewWidth(), view.viewHeight(), view.resources.displayMetrics.density)

    fun setMapStyle(style: MapStyleOptions?): Boolean {
        mapStyle = style
        return true
    }

    fun setOnCameraIdleListener(listener: OnCameraIdleListener?) {
        idleListener = listener
    }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        markerClickListener = listener
    }

    /** Moves at once, as the SDK does; the camera stop is reported on the next loop turn. */
    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.applyTo(cameraPosition)
        handler.post { idleListener?.onCameraIdle() }
        view.invalidate()
    }

    fun animateCamera(update: CameraUpdate) = animateCamera(update, null)

    fun animateCamera(update: CameraUpdate, callback: CancelableCallback?) {
        handler.post {
            cameraPosition = update.applyTo(cameraPosition)
            view.invalidate()
            callback?.onFinish()
            idleListener?.onCameraIdle()
        }
    }

    fun addMarker(options: MarkerOptions): Marker {
        val marker = Marker(this, options.position, options.icon)
        markers.add(marker)
        return marker
    }

    fun clear() {
        markers.clear()
    }

    /** The markers on the map now, in the order they were added. */
    val markersOnMap: List<Marker> get() = markers.toList()

    internal fun removeMarker(marker: Marker) {
        markers.remove(marker)
    }

    /** The last added marker within 24dp of the tap gets the click. */
    internal fun tap(x: Float, y: Float) {
        val projection = projection
        val slop = 24 * view.resources.displayMetrics.density
        val marker = markers.lastOrNull {
            val p = projection.toScreenLocation(it.position)
            hypot(p.x - x, p.y - y) <= slop
        } ?: return
        markerClickListener?.onMarkerClick(marker)
    }
}
