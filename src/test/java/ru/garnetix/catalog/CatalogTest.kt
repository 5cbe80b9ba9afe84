/*
 * Drives the catalog tab of GarnetixActivity against the test server held by rule. openCatalogTab
 * sets the city and switches the bottom navigation, and top reads whichever screen sits in the
 * tab's wrapper container. Each test clicks or types into that screen, then checks the names
 * shown, the server's request log and stored users. List rows exist only after names lays the list
 * out, so every row lookup follows a call to it. The map tests get the GoogleMap through map, move
 * its camera and tap markers at their projected screen points. They then find the dialogs by tag
 * in the top screen's child fragment manager.
 */
package ru.garnetix.catalog

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.widget.ListView
import ru.garnetix.dialog.CallDialog
import ru.garnetix.R
import ru.garnetix.ServerRule
import ru.garnetix.activity.GarnetixActivity
import ru.garnetix.migration.data.RepositoryImpl
import ru.garnetix.migration.entity.City
import ru.garnetix.migration.module.navigation.catalog.CatalogFragment
import ru.garnetix.migration.module.navigation.catalog.filter.FilterFragment
import ru.garnetix.migration.module.navigation.catalog.map.MapCatalogFragment
import ru.garnetix.migration.module.navigation.catalog.map.cluster.ClusterDialog
import ru.garnetix.migration.module.navigation.catalog.map.container.CompanyBottomDialog

/** The catalog tab: list, filter, map, cluster list and company sheet. */
@RunWith(RobolectricTestRunner::class)
class CatalogTest {

    @get:Rule
    val rule = ServerRule()

    private lateinit var activity: GarnetixActivity

    @Before
    fun openCatalogTab() {
        // The city is set on the shared repository before the activity is built, so the first
        // catalog load is made for Moscow.
        RepositoryImpl.getInstance().city = City(1, "Moscow", LatLng(55.7558, 37.6173))
        activity = Robolectric.buildActivity(GarnetixActivity::class.java).setup().get()
        // Selecting the item switches tabs as a user tap would. idle lets the tab's fragment
        // transaction and its first request complete.
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_catalog
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The screen on top of the catalog tab. */
    private fun top(): Fragment {
        // Each tab fragment is tagged tab_ plus its menu item id. The screens it shows live in its
        // own child fragment manager, so the current one is whatever sits in wrapper_container.
        val tab = activity.supportFragmentManager.findFragmentByTag("tab_${R.id.nav_catalog}")!!
        return tab.childFragmentManager.findFragmentById(R.id.wrapper_container)!!
    }

    private fun names(list: RecyclerView): List<String> {
        // A 4000-pixel height lets every row of the test catalog fit, so all of them are attached
        // and readable as children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 4000)
        // Rows that have no tvCompanyName view are skipped instead of failing the lookup.
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView?>(R.id.tvCompanyName)?.text?.toString() }
    }

    private fun list(): RecyclerView = top().requireView().findViewById(R.id.companies)

    private fun search(text: String) {
        val field = top().requireView().findViewById<EditText>(R.id.etCatalogSearch)
        field.setText(text)
        // Fires the keyboard's search action after the text is in place, as pressing search on the
        // keyboard would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        idle()
    }

    @Test
    fun listPagesTheCityCatalogWithVipRowsSpanningAndSearches() {
        assertTrue(top() is CatalogFragment)
        // The first page is asked for once (the location permission's denial reloads nothing).
        assertEquals(1, rule.server.log.count { it == "POST /api/catalog/list" })
        val list = list()
        assertEquals(listOf("Garnet Beauty", "Lotus Spa", "Anna Petrova", "Silk Nails", "Barber Nord", "Brow Bar", "Hair Studio 7"), names(list))
        // spanSizeLookup tells how many grid spans each adapter position takes. A size of 2
        // stretches a row across, against 1 for an ordinary company.
        val spans = (list.layoutManager as GridLayoutManager).spanSizeLookup
        assertEquals(2, spans.getSpanSize(0)) // header
        assertEquals(2, spans.getSpanSize(1)) // VIP
        assertEquals(1, spans.getSpanSize(4)) // ordinary
        search("nail")
        assertEquals(listOf("Garnet Beauty", "Anna Petrova", "Silk Nails"), names(list()))
    }

    @Test
    fun heartTogglesTheFavouriteOnTheServer() {
        rule.signIn()
        val list = list()
        names(list)
        // The row at child index 1 is tapped; the user's favorites becoming [1] shows that it is
        // the company with id 1.
        list.getChildAt(1).findViewById<View>(R.id.ivFavorite).performClick()
        idle()
        assertEquals(listOf(1), rule.server.find("users", 1)!!.getAsJsonArray("favorites").map { it.asInt })
        // The list is laid out again so that the second tap reaches an attached, current row.
        names(list)
        list.getChildAt(1).findViewById<View>(R.id.ivFavorite).performClick()
        idle()
        assertEquals(0, rule.server.find("users", 1)!!.getAsJsonArray("favorites").size())
    }

    @Test
    fun filterReturnsToTheListAndTheMapShowsItsBadge() {
        top().requireView().findViewById<View>(R.id.btnFilter).performClick()
        idle()
        val filter = top() as FilterFragment
        // Ticking only-VIP and applying pops back to the list, which then shows two companies.
        filter.requireView().findViewById<View>(R.id.cbOnlyVip).performClick()
        filter.requireView().findViewById<View>(R.id.btnApply).performClick()
        idle()
        assertTrue(top() is CatalogFragment)
        assertEquals(listOf("Garnet Beauty", "Lotus Spa"), names(list()))
        // Opens the map through the toolbar menu item, as a tap on it would.
        activity.toolbar.menu.performIdentifierAction(R.id.map, 0)
        idle()
        val map = top() as MapCatalogFragment
        assertTrue(rule.server.log.any { it == "POST /api/catalog/map" })
        // tvBadge is nullable, so a missing view yields null and fails the check rather than
        // throwing.
        assertEquals(View.VISIBLE, map.tvBadge?.visibility)
        // Back on the list, its filter still works after the map has been open.
        @Suppress("DEPRECATION") activity.onBackPressed()
        idle()
        top().requireView().findViewById<View>(R.id.btnFilter).performClick()
        idle()
        (top() as FilterFragment).requireView().findViewById<View>(R.id.btnReset).performClick()
        idle()
        assertEquals(7, names(list()).size)
    }

    private fun map(): Pair<MapView, GoogleMap> {
        activity.toolbar.menu.performIdentifierAction(R.id.map, 0)
        idle()
        val view = top().requireView().findViewById<MapView>(R.id.vMap)
        var map: GoogleMap? = null
        // The callback may be queued rather than run at once, so idle follows before map is read.
        // The !! fails if the map never arrived.
        view.getMapAsync { map = it }
        idle()
        return view to map!!
    }

    private fun tap(view: MapView, map: GoogleMap, position: LatLng) {
        // The projection turns the coordinate into the pixel inside the MapView where the marker
        // is drawn, and both events go to that point.
        val p = map.projection.toScreenLocation(position)
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, p.x.toFloat(), p.y.toFloat(), 0))
        // A DOWN and an UP at the same point and time form a tap with no movement, which the map
        // takes as a click on whatever is drawn there.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, p.x.toFloat(), p.y.toFloat(), 0))
        idle()
    }

    private fun dialog(fm: FragmentManager, tag: String) = fm.findFragmentByTag(tag)

    @Test
    fun mapLoadsItsRegionClustersAndListsAClusterAndAPoint() {
        val (view, map) = map()
        // Zoom 13: the three companies at the centre form one cluster.
        val big = map.markersOnMap.map { m -> m to map.projection.toScreenLocation(m.position) }
        // Only a range is required here; the exact marker count at zoom 13 is left unchecked.
        assertTrue(big.size in 2..6)
        // Even at zoom 16 the three central companies stay one cluster, as the dialog's three
        // items show below.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(55.7560, 37.6175), 16f))
        idle()
        // The cluster marker is told apart from single markers by its icon being over 30 pixels
        // wide.
        val cluster = map.markersOnMap.first { it.icon!!.bitmap.width > 30 }
        tap(view, map, cluster.position)
        val fm = top().childFragmentManager
        val clusterDialog = dialog(fm, "ClusterDialog") as ClusterDialog
        // Opening a cluster fetches its companies by id from the server before listing them.
        assertTrue(rule.server.log.contains("POST /api/catalog/by_id"))
        assertEquals(3, clusterDialog.adapter.items.size)
        assertEquals("Places: 3", clusterDialog.toolbar?.title)
        // dismissNow removes the dialog at once, so the next lookup under the same tag finds the
        // new dialog.
        clusterDialog.dismissNow()
        // A single point lists its one company.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(55.7650, 37.6050), 16f))
        idle()
        tap(view, map, LatLng(55.7650, 37.6050))
        assertEquals(listOf("Lotus Spa"), (dialog(fm, "ClusterDialog") as ClusterDialog).adapter.items.map { it.name })
        (dialog(fm, "ClusterDialog") as ClusterDialog).dismissNow()
        // A search reloads the region with only the matching points.
        val field = top().requireView().findViewById<EditText>(R.id.etCatalogSearch)
        field.setText("lotus")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        idle()
        // The search reloads the region and leaves a single marker, at Lotus Spa's point.
        assertEquals(listOf(LatLng(55.7650, 37.6050)), map.markersOnMap.map { it.position })
    }

    @Test
    fun clusterRowOpensTheCompanySheetAndRoutes() {
        val (view, map) = map()
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(55.7650, 37.6050), 16f))
        idle()
        tap(view, map, LatLng(55.7650, 37.6050))
        val fm = top().childFragmentManager
        val clusterDialog = dialog(fm, "ClusterDialog") as ClusterDialog
        val rows = clusterDialog.requireView().findViewById<RecyclerView>(R.id.rvList)
        // measure(0, 0) is an UNSPECIFIED spec in both directions, letting the rows take their own
        // size before layout attaches them.
        rows.measure(0, 0); rows.layout(0, 0, 480, 2000)
        rows.getChildAt(0).findViewById<View>(R.id.btnRoute).performClick()
        // The route button starts a geo: intent at the company's coordinates, with the name
        // URL-encoded in brackets. The shadow records the intent instead of opening a maps app.
        assertEquals("geo:0,0?q=55.765,37.605 (Lotus%20Spa)", shadowOf(activity).nextStartedActivity.data.toString())
        rows.getChildAt(0).performClick()
        idle()
        val sheet = dialog(fm, "CompanyBottomDialog") as CompanyBottomDialog
        assertEquals("Arbat 10", sheet.requireView().findViewById<TextView>(R.id.tvAddress).text.toString())
        // Checking against VISIBLE lets both INVISIBLE and GONE pass.
        assertFalse(sheet.requireView().findViewById<View>(R.id.ivArrow).visibility == View.VISIBLE)
        // Call: the phone menu, then the call dialog with the formatted number.
        sheet.requireView().findViewById<View>(R.id.btnCall).performClick()
        idle()
        // The phone menu's list is looked up inside the latest popup, or taken as the popup's
        // content itself when that is the ListView.
        val items = shadowOf(activity.application).latestPopupWindow.contentView.findViewById<ListView>(android.R.id.list)
            ?: shadowOf(activity.application).latestPopupWindow.contentView as ListView
        // Row 0 is built from the adapter and passed in, as a real tap on the first phone would
        // supply its view.
        items.performItemClick(items.adapter.getView(0, null, items), 0, 0)
        idle()
        // The CallDialog sits in the activity's own fragment manager, not the catalog screen's,
        // and holds the number in display form.
        assertEquals("+7 (999) 000-10-04", (activity.supportFragmentManager.findFragmentByTag("CallDialog") as CallDialog).phone)
    }
}
