package ru.garnetix.migration.common.clustering2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

/**
 * Groups the items by screen distance at the current camera and shows each group as one marker:
 * a group of one as the item's marker, a larger group as a circle with its size. Taps on these
 * markers go to the cluster and item listeners; the manager takes the map's marker clicks.
 */
class ClusterManager<T : ClusterItem>(context: Context, private val map: GoogleMap) :
    GoogleMap.OnMarkerClickListener {

    fun interface OnClusterClickListener<T : ClusterItem> {
        fun onClusterClick(cluster: Cluster<T>): Boolean
    }

    fun interface OnClusterItemClickListener<T : ClusterItem> {
        fun onClusterItemClick(item: T): Boolean
    }

    private val density = context.resources.displayMetrics.density
    /** Items closer than this on screen fall into one cluster. */
    private val distancePx = 60 * density
    private val items = ArrayList<T>()
    private val shown = HashMap<Marker, Cluster<T>>()
    private var clusterClickListener: OnClusterClickListener<T>? = null
    private var itemClickListener: OnClusterItemClickListener<T>? = null

    init {
        map.setOnMarkerClickListener(this)
    }

    fun setOnClusterClickListener(listener: OnClusterClickListener<T>?) {
        clusterClickListener = listener
    }

    fun setOnClusterItemClickListener(listener: OnClusterItemClickListener<T>?) {
        itemClickListener = listener
    }

    fun addItems(newItems: Collection<T>) {
        newItems.forEach { if (it !in items) items.add(it) }
    }

    fun clearItems() {
        items.clear()
    }

    /** The clusters now on the map. */
    val clusters: Collection<Cluster<T>> get() = shown.values

    /** Groups the items at the current camera and replaces the markers with the new groups. */
    fun cluster() {
        val projection = map.projection
        val screen = items.map { projection.toScreenLocation(it.position) }
        val taken = BooleanArray(items.size)
        val groups = ArrayList<Cluster<T>>()
        for (i in items.indices) {
            if (taken[i]) continue
            val members = ArrayList<T>()
            for (j in i until items.size) {
                if (!taken[j] && near(screen[i], screen[j])) {
                    taken[j] = true
                    members.add(items[j])
                }
            }
            groups.add(Cluster(members))
        }
        shown.keys.forEach { it.remove() }
        shown.clear()
        groups.forEach { cluster ->
            val marker = map.addMarker(
                MarkerOptions().position(cluster.position).icon(icon(cluster.size))
            )
            shown[marker] = cluster
        }
    }

    private fun near(a: Point, b: Point): Boolean {
        val dx = (a.x - b.x).toFloat()
        val dy = (a.y - b.y).toFloat()
        return dx * dx + dy * dy <= distancePx * distancePx
    }

    private fun icon(size: Int): BitmapDescriptor {
        val side = ((if (size > 1) 40 else 20) * density).toInt()
        val bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0x7B, 0x1E, 0x3A) }
        canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint)
        if (size > 1) {
            paint.color = Color.WHITE
            paint.textSize = 14 * density
            paint.textAlign = Paint.Align.CENTER
            canvas.drawText(size.toString(), side / 2f, side / 2f + paint.textSize / 3, paint)
        }
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    override fun onMarkerClick(marker: Marker): Boolean {
        val cluster = shown[marker] ?: return false
        return if (cluster.size > 1) {
            clusterClickListener?.onClusterClick(cluster) ?: false
        } else {
            itemClickListener?.onClusterItemClick(cluster.items.first()) ?: false
        }
    }
}
