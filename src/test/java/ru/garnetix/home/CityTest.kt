/*
 * One test covers choosing a city from the dashboard and from the catalog. The city search filters
 * the list by name, and the chosen city is stored in RepositoryImpl and reported to the server
 * through city/change. Reloads are detected by counting the home and catalog requests in the
 * server log and by the companies each screen shows for the new city. A city chosen in the catalog
 * reloads the catalog at once, and Home only once it is shown again.
 */
package ru.garnetix.home

import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.garnetix.R
import ru.garnetix.ServerRule
import ru.garnetix.home.HomeTestKit.click
import ru.garnetix.home.HomeTestKit.hasText
import ru.garnetix.home.HomeTestKit.launch
import ru.garnetix.home.HomeTestKit.top
import ru.garnetix.home.HomeTestKit.waitFor
import ru.garnetix.migration.data.RepositoryImpl
import ru.garnetix.migration.module.auth.city.ChooseCityFragment
import ru.garnetix.migration.module.navigation.catalog.CatalogFragment
import ru.garnetix.migration.module.navigation.dashboard.DashboardFragment

/** The city row opens the city search; the chosen city is stored and the dashboard reloads for it. */
@RunWith(RobolectricTestRunner::class)
class CityTest {

    @get:Rule
    val rule = ServerRule()

    @Test
    fun choosingACityStoresItAndReloadsTheDashboard() {
        val activity = launch(rule)
        assertTrue(waitFor { hasText(activity, "Garnet Beauty") })
        // The rlCity row on the dashboard opens ChooseCityFragment.
        activity.findViewById<android.view.View>(R.id.rlCity).performClick()
        assertTrue(waitFor { top(activity) is ChooseCityFragment && hasText(activity, "Saint Petersburg") })
        // The search by name narrows the list.
        val field = activity.findViewById<android.widget.EditText>(R.id.et_city)
        // Typing "sai" and sending the search action leaves one city in the list.
        field.setText("sai")
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH)
        assertTrue(waitFor { activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.cities)!!.adapter!!.itemCount == 1 })
        click(activity, "Saint Petersburg")
        // A second home request shows that the dashboard reloaded after the choice.
        assertTrue(waitFor { top(activity) is DashboardFragment && rule.server.log.count { it.startsWith("GET /api/home") } == 2 })
        // The log shows the request before its answer lands, so wait for the new city's content.
        assertTrue(waitFor { HomeTestKit.scrollTo(activity, "Petersburg lashes"); hasText(activity, "Petersburg lashes") })
        assertTrue("GET /api/city/change/2/" in rule.server.log)
        // City id 2 is stored in the repository and shown in the city row.
        assertEquals(2, RepositoryImpl.getInstance().city.id)
        assertEquals("Saint Petersburg", activity.findViewById<TextView>(R.id.tvCity).text.toString())
        // The previous city's company is gone from the dashboard.
        assertTrue(!hasText(activity, "Garnet Beauty"))
        // A city chosen in the catalog reloads the catalog, and Home when it is shown.
        val bar = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        bar.selectedItemId = R.id.nav_catalog
        assertTrue(waitFor { hasText(activity, "Neva Salon") })
        // Only one catalog list request has been sent so far.
        assertEquals(1, rule.server.log.count { it == "POST /api/catalog/list" })
        (top(activity) as CatalogFragment).requireView().findViewById<android.view.View>(R.id.tvCity).performClick()
        assertTrue(waitFor { top(activity) is ChooseCityFragment && hasText(activity, "Moscow") })
        click(activity, "Moscow")
        // The catalog reloads for Moscow: Garnet Beauty is back and the Saint Petersburg salon is
        // gone.
        assertTrue(waitFor { hasText(activity, "Garnet Beauty") && !hasText(activity, "Neva Salon") })
        bar.selectedItemId = R.id.nav_home
        // Home sends its third home request once it is shown again.
        assertTrue(waitFor { rule.server.log.count { it.startsWith("GET /api/home") } == 3 && hasText(activity, "Garnet Beauty") })
        // A cancelled city choice changes nothing.
        activity.onActivityResult(11, android.app.Activity.RESULT_CANCELED, null)
        // Id 1 is still the city chosen in the catalog.
        assertEquals(1, RepositoryImpl.getInstance().city.id)
    }
}
