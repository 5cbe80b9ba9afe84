/*
 * Checks how the dashboard loads home blocks for the city held by RepositoryImpl. It covers what
 * the dashboard shows, how a location fix triggers a second load, which answer wins when loads
 * overlap, and how the error view and retry recover. The tests steer the app by setting the
 * repository's city directly and tapping the retry button. They count GET /api/home entries in the
 * server log to tell how many loads ran.
 */
package ru.garnetix.home

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.garnetix.R
import ru.garnetix.ServerRule
import ru.garnetix.home.HomeTestKit.hasText
import ru.garnetix.home.HomeTestKit.launch
import ru.garnetix.home.HomeTestKit.scrollTo
import ru.garnetix.home.HomeTestKit.waitFor
import ru.garnetix.migration.data.RepositoryImpl
import ru.garnetix.migration.entity.City

/** The dashboard shows the home blocks of the chosen city; an error shows the error view and retry reloads. */
@RunWith(RobolectricTestRunner::class)
class DashboardTest {

    @get:Rule
    val rule = ServerRule()

    @Test
    fun showsTheBlocksOfTheCity() {
        val activity = launch(rule)
        assertTrue(waitFor { hasText(activity, "Garnet Beauty") })
        assertTrue(rule.server.log.any { it.startsWith("GET /api/home") })
        // Moscow has every block; the deal of Almaty is not among them.
        assertEquals(6, activity.findViewById<RecyclerView>(R.id.widgets).adapter!!.itemCount)
        scrollTo(activity, "Spring manicure")
        assertTrue(hasText(activity, "Spring manicure"))
        assertTrue(!hasText(activity, "Petersburg lashes"))
        // tvCity shows the name that launch read from the server's cities for id 1.
        assertEquals("Moscow", activity.findViewById<android.widget.TextView>(R.id.tvCity).text.toString())
    }

    @Test
    fun aLocationFixFarFromTheLastPointReloadsNearIt() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // The permission, an enabled GPS provider and a last known location let the app take a fix
        // at startup. Without them only the city load would run.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = app.getSystemService(android.location.LocationManager::class.java)!!
        shadowOf(manager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER,
            android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply { latitude = 55.75; longitude = 37.61; time = 1 })
        val activity = launch(rule)
        assertTrue(waitFor { hasText(activity, "Garnet Beauty") })
        assertEquals(6, activity.findViewById<RecyclerView>(R.id.widgets).adapter!!.itemCount)
        // The repository keeps the fix as its last point, and the latitude comes back as set.
        assertEquals(55.75, RepositoryImpl.getInstance().lastGeoPoint.latitude, 1e-9)
        // There are two home requests: the first for the city, the second after the fix.
        assertEquals(2, rule.server.log.count { it.startsWith("GET /api/home") })
    }

    @Test
    fun twoLoadsInFlightShowOnlyTheLaterAnswer() {
        val activity = launch(rule)
        assertTrue(waitFor { hasText(activity, "Garnet Beauty") })
        val retry = activity.findViewById<View>(R.id.retry_button)
        // The first retry asks for Moscow. Switching the city before the second retry makes the
        // two requests differ, so the screen shows which answer won.
        retry.performClick()
        RepositoryImpl.getInstance().city = City(2, "Saint Petersburg")
        retry.performClick()
        // Saint Petersburg has categories, a deal and a certificate, and nothing of Moscow's stays.
        val widgets = activity.findViewById<RecyclerView>(R.id.widgets)
        // Three home requests include the launch load, and three widgets is Saint Petersburg's
        // set.
        waitFor { rule.server.log.count { it.startsWith("GET /api/home") } == 3 && widgets.adapter!!.itemCount == 3 }
        // waitFor { false } runs all 100 rounds, about three seconds. A late Moscow answer would
        // have time to arrive and replace the list before the check below.
        waitFor { false }
        assertEquals(3, widgets.adapter!!.itemCount)
    }

    @Test
    fun anErrorShowsTheErrorViewAndRetryReloads() {
        // The test relies on the server having no city 99, so the first home request fails and the
        // error view appears.
        val activity = launch(rule, cityId = 99)
        val error = activity.findViewById<View>(R.id.view_error)
        assertTrue(waitFor { error.isShown })
        // Setting a known city before the retry is what lets the second request succeed.
        RepositoryImpl.getInstance().city = City(1, "Moscow")
        activity.findViewById<View>(R.id.retry_button).performClick()
        assertTrue(waitFor { hasText(activity, "Garnet Beauty") })
        assertTrue(!error.isShown)
        // Exactly two loads ran: the failed one and the retry. The error view did not reload by
        // itself.
        assertEquals(2, rule.server.log.count { it.startsWith("GET /api/home") })
    }
}
