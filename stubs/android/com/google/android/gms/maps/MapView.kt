// Stand-in for the Google Maps SDK's MapView (com.google.android.gms.maps), which no registry serves.
// It hands out one GoogleMap, forwards taps on markers to it and draws a plain background.
package com.google.android.gms.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng

class MapView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val map = GoogleMap(this)

    init {
        setWillNotDraw(false)
    }

    fun onCreate(savedInstanceState: Bundle?) {
        val state = savedInstanceState ?: return
        if (state.containsKey("camera_lat")) {
            map.cameraPosition = CameraPosition(
                LatLng(state.getDouble("camera_lat"), state.getDouble("camera_lng")),
                state.getFloat("camera_zoom")
            )
        }
    }

    /** Like the SDK, the callback runs later on the main thread. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }

    fun onSaveInstanceState(outState: Bundle) {
        outState.putDouble("camera_lat", map.cameraPosition.target.latitude)
        outState.putDouble("camera_lng", map.cameraPosition.target.longitude)
        outState.putFloat("camera_zoom", map.cameraPosition.zoom)
    }

    fun onStart() {}

    fun onResume() {}

    fun onPause() {}

    fun onStop() {}

    fun onLowMemory() {}

    fun onDestroy() {}

    /** Width and height for the projection; before layout the display size stands in. */
    internal fun viewWidth() = if (width > 0) width else resources.displayMetrics.widthPixels

    internal fun viewHeight() = if (height > 0) height else resources.displayMetrics.heightPixels

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.rgb(0xE8, 0xE6, 0xDF))
    }

    /** A tap that ends on a marker goes to the marker click listener. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) map.tap(event.x, event.y)
        return true
    }
}
