/*
 * Tests for the splash routing, the foreground service's active and background calls, the badge
 * counters and the headers of the main screen's tabs, all against the fake server that ServerRule
 * provides. The splash tests build StartActivity and advance the main looper's clock, because the
 * next screen starts only after a delay. The other tests build GarnetixActivity and idle the
 * looper so that queued work and server answers are applied. State is shared through the
 * singletons Preferences, RepositoryImpl and BadgesHolder, so each test sets what it relies on,
 * such as the started flag, sign-in, the country code or a cached city, before it builds an
 * activity. The last two tests launch and poll the main screen through HomeTestKit.
 */
package ru.garnetix.core

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import ru.garnetix.R
import ru.garnetix.ServerRule
import ru.garnetix.fragment.wrapper.CompanyWrapper
import ru.garnetix.fragment.wrapper.WrapperFragment
import ru.garnetix.home.HomeTestKit
import ru.garnetix.home.HomeTestKit.waitFor
import ru.garnetix.activity.GarnetixActivity
import ru.garnetix.activity.LoginActivity
import ru.garnetix.activity.StartActivity
import ru.garnetix.migration.data.RepositoryImpl
import ru.garnetix.migration.data.network.appservices.AppForegroundService
import ru.garnetix.migration.entity.City
import ru.garnetix.migration.util.BadgesHolder
import ru.garnetix.preferences.Preferences
import java.time.Duration

/** The splash, the app's foreground state, the counters and the main screen. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @get:Rule
    val rule = ServerRule()

    /**
     * Returns the class name of the activity the splash started, or null if none has started after
     * 1.5 seconds of looper time.
     */
    private fun splashTarget(): String? {
        val splash = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        // idleFor moves the paused main looper's clock forward by 1500 ms and runs every delayed
        // post that falls due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        return shadowOf(splash).nextStartedActivity?.component?.className
    }

    @Test
    fun firstStartOpensSignInAndLoadsCountryCodes() {
        // With no started flag the splash goes to sign-in and also fetches the country codes,
        // which are stored in the order the server lists them.
        assertEquals(LoginActivity::class.java.name, splashTarget())
        assertTrue("GET /api/country/list/" in rule.server.log)
        assertEquals(listOf("RU", "KZ", "US"), RepositoryImpl.getInstance().mobileCodes.map { it.iso })
    }

    @Test
    fun laterStartOpensMainScreenAndResolvesTheCityByName() {
        // The started flag and a signed-in user send the splash to the main screen; the KZ code
        // and a cached city that has only a name make it look the city up.
        Preferences.getInstance().isStarted = true
        rule.signIn()
        Preferences.getInstance().checkedCountryCode = "KZ"
        RepositoryImpl.getInstance().city = City().apply { name = "Almaty" }
        assertEquals(GarnetixActivity::class.java.name, splashTarget())
        // The search by name replaced the cached city with the server's city, id 3.
        assertEquals(3, RepositoryImpl.getInstance().city.id)
        // A failed search keeps the cached city and still moves on.
        RepositoryImpl.getInstance().city = City().apply { name = "Almaty" }
        // With the server down the search fails, and the cached city keeps its default id 0.
        rule.server.shutdown()
        assertEquals(GarnetixActivity::class.java.name, splashTarget())
        assertEquals(0, RepositoryImpl.getInstance().city.id)
    }

    @Test
    fun mainScreenEndsTheFirstStart() {
        // setup runs create, start and resume, and building the main screen is enough to set
        // isStarted.
        Robolectric.buildActivity(GarnetixActivity::class.java).setup()
        assertTrue(Preferences.getInstance().isStarted)
    }

    @Test
    fun foregroundAndBackgroundReachTheServer() {
        rule.signIn()
        // The foreground service is started before the activity; pausing and stopping the
        // activity, followed by two seconds of looper time, lets the background call reach the
        // server.
        AppForegroundService.start()
        val controller = Robolectric.buildActivity(GarnetixActivity::class.java).setup()
        controller.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue("GET /api/app/active/" in rule.server.log)
        assertTrue("GET /api/app/background/" in rule.server.log)
        // The server records the background call by setting user 1's active flag to false.
        assertEquals(false, rule.server.find("users", 1)!!.get("active").asBoolean)
    }

    @Test
    fun countersLoadOnlyForSignedInUser() {
        // Signed out, building the main screen sends no request whose log line mentions badges.
        Robolectric.buildActivity(GarnetixActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(rule.server.log.none { it.contains("badges") })
        rule.signIn()
        Robolectric.buildActivity(GarnetixActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        // After sign-in the counters come from the server: 3 for chat and 1 for the journal.
        assertEquals(3, BadgesHolder.getBadgesData().chat)
        assertEquals(1, BadgesHolder.getBadgesData().journal)
        // The chat count is computed from the dialogs: one message read, one fewer.
        rule.server.objects("messages").first { m -> m.getAsJsonArray("readBy").none { it.asInt == 1 } }.getAsJsonArray("readBy").add(1)
        Robolectric.buildActivity(GarnetixActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, BadgesHolder.getBadgesData().chat)
    }

    /**
     * onBackPressed is deprecated, and the annotation silences the warning.
     */
    @Suppress("DEPRECATION")
    @Test
    fun eachScreenShowsItsOwnHeader() {
        val activity = HomeTestKit.launch(rule)
        val header = activity.findViewById<ViewGroup>(R.id.collapsing_container)
        waitFor { HomeTestKit.hasText(activity, "Garnet Beauty") }
        HomeTestKit.click(activity, "Garnet Beauty")
        // The company page puts its own header, which holds the record button, into the collapsing
        // container.
        assertTrue(waitFor { HomeTestKit.top(activity) is CompanyWrapper && header.findViewById<ViewGroup>(R.id.btnRecord) != null })
        activity.onBackPressed()
        // Back restores the dashboard's header in the same container.
        assertTrue(waitFor { header.findViewById<ViewGroup>(R.id.titleDashboard) != null })
        val bar = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        bar.selectedItemId = R.id.nav_catalog
        // The condition is constant, so this waitFor only lets the tab switch settle.
        waitFor { true }
        // The catalog tab shows no header: the container is empty and collapsed to zero height.
        assertEquals(0, header.childCount)
        assertEquals(0, header.layoutParams.height)
        // A company page in a later tab leaves no arrow on an earlier tab's root, and keeps its title.
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        waitFor { HomeTestKit.hasText(activity, "Garnet Beauty") }
        HomeTestKit.click(activity, "Garnet Beauty")
        // A company opened in the catalog tab shows a back arrow in the toolbar.
        waitFor { toolbar.navigationIcon != null }
        bar.selectedItemId = R.id.nav_home
        waitFor { true }
        // Home's root must not inherit that arrow, and switching back to the catalog restores the
        // company's title.
        assertNull(toolbar.navigationIcon)
        bar.selectedItemId = R.id.nav_catalog
        waitFor { true }
        assertEquals("Garnet Beauty", toolbar.title)
    }

    @Suppress("DEPRECATION")
    @Test
    fun backActsOnTheShownTab() {
        val activity = HomeTestKit.launch(rule)
        val bar = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        bar.selectedItemId = R.id.nav_more
        waitFor { true }
        // Each tab's wrapper is added under the tag "tab_" followed by the menu item id, so the
        // More tab's wrapper is found by that tag.
        val more = activity.supportFragmentManager.findFragmentByTag("tab_${R.id.nav_more}") as WrapperFragment
        (more.current as ru.garnetix.migration.module.navigation.more.MoreFragment).openBalance()
        waitFor { true }
        bar.selectedItemId = R.id.nav_home
        waitFor { true }
        // Back while Home is shown must act on Home, so More's stack still holds its one balance
        // entry.
        activity.onBackPressed()
        waitFor { true }
        assertEquals(1, more.childFragmentManager.backStackEntryCount)
    }
}
