/*
 * Exercises the company page's toolbar actions, its map and its interior album, each starting from
 * openCompany on Garnet Beauty. Favourites are checked on the server's user 1 record, and sharing
 * through the chooser intent the activity started. Only the favourite test signs in; the others
 * run as a guest.
 */
package ru.garnetix.company

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.garnetix.R
import ru.garnetix.fragment.AlbumFragment
import ru.garnetix.fragment.MapFragment

/** Favourite and share, the company map, the album. */
@RunWith(RobolectricTestRunner::class)
class CompanyActionsTest : CompanyTestBase() {

    @Test
    fun favouriteAndShareFromTheMenu() {
        rule.signIn()
        val page = openCompany()
        val like = activity.toolbar.menu.findItem(R.id.like)
        // The like item must be visible; two taps add company 1 to favorites and then remove it
        // again.
        assertTrue(like.isVisible)
        page.onMenuItemClick(like)
        idle()
        assertEquals(1, userFavorites()!!.single().asInt)
        page.onMenuItemClick(activity.toolbar.menu.findItem(R.id.like))
        idle()
        assertEquals(0, userFavorites()!!.size())
        page.onMenuItemClick(activity.toolbar.menu.findItem(R.id.share))
        // Sharing starts a chooser whose EXTRA_INTENT carries the send intent, with the name and
        // the link joined by a space.
        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Garnet Beauty link.example/1", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun mapShowsOneMarkerAtTheCompany() {
        openCompany()
        activity.findViewById<View>(R.id.btnMap).performClick()
        idle()
        val map = top() as MapFragment
        var markers = emptyList<LatLng>()
        map.requireView().findViewById<MapView>(R.id.mapBig).getMapAsync { markers = it.markersOnMap.map { m -> m.position } }
        idle()
        // The marker stands at the company's coordinates, not at the city centre 55.7558, 37.6173
        // that openCompany sets.
        assertEquals(listOf(LatLng(55.756, 37.6175)), markers)
    }

    /**
     * The album subtitle counts from 1: the photo at position 1 opens as "2 of 2", and after the
     * pager moves to item 0 and the activity pauses and resumes, "1 of 2" must remain.
     */
    @Suppress("DEPRECATION")
    @Test
    fun albumPagesTheInteriorPhotos() {
        val page = openCompany()
        val interior = widgetView(page, "InteriorWidget", R.id.interior) as RecyclerView
        // Left at once, before its page jump runs: no crash.
        interior.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Only 10 ms pass before back is pressed, far less than the 500 ms of idle.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
        assertTrue(top() is AlbumFragment)
        activity.onBackPressed()
        idle()
        (widgetView(page, "InteriorWidget", R.id.interior) as RecyclerView).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idle()
        assertTrue(top() is AlbumFragment)
        assertEquals("2 of 2", activity.toolbar.subtitle.toString())
        // The page swiped to stays in the subtitle after a pause.
        top().requireView().findViewById<androidx.viewpager.widget.ViewPager>(R.id.garnetix_ad_pager).currentItem = 0
        controller.pause().resume()
        idle()
        assertEquals("1 of 2", activity.toolbar.subtitle.toString())
    }
}
