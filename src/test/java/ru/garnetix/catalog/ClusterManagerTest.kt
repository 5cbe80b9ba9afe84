/*
 * Builds a bare 400 by 400 MapView in a plain Activity, waits for its GoogleMap and feeds three
 * points to a ClusterManager. cluster is called after each camera move, so groups and markers are
 * read at that zoom. At zoom 13 the two points 0.0001° of latitude and 0.0002° of longitude apart
 * share one cluster. The third, about 0.009° north and 0.0125° west, stands alone. At 19 all three
 * separate, and clearing the items removes every marker.
 */
package ru.garnetix.catalog

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.garnetix.migration.common.clustering2.ClusterItem
import ru.garnetix.migration.common.clustering2.ClusterManager

/** Clustering groups points by screen distance at the current zoom. */
@RunWith(RobolectricTestRunner::class)
class ClusterManagerTest {

    /**
     * Item supplies the position that ClusterItem requires and nothing more.
     */
    private data class Item(override val position: LatLng) : ClusterItem

    @Test
    fun pointsCloseOnScreenFormOneClusterUntilZoomedIn() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = MapView(activity)
        activity.setContentView(view, ViewGroup.LayoutParams(400, 400))
        var map: GoogleMap? = null
        view.getMapAsync { map = it }
        shadowOf(Looper.getMainLooper()).idle()
        val manager = ClusterManager<Item>(activity, map!!)
        manager.addItems(listOf(Item(LatLng(55.7560, 37.6175)), Item(LatLng(55.7561, 37.6177)), Item(LatLng(55.7650, 37.6050))))

        map!!.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(55.76, 37.61), 13f))
        manager.cluster()
        // Sorting makes the check independent of the order in which clusters come back.
        assertEquals(listOf(2, 1), manager.clusters.map { it.size }.sortedDescending())
        assertEquals(2, map!!.markersOnMap.size)

        map!!.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(55.76, 37.61), 19f))
        manager.cluster()
        assertEquals(listOf(1, 1, 1), manager.clusters.map { it.size })

        manager.clearItems()
        manager.cluster()
        assertEquals(0, map!!.markersOnMap.size)
    }
}
