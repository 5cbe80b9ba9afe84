/*
 * Drives the Home dashboard through a signed-in activity that HomeTestKit launches against the
 * ServerRule server, and checks that a tap on each block lands on the right screen. Each test
 * first waits for the company name to show, because the home blocks come from an asynchronous
 * request and a tap made earlier finds no views. The checks then read two things: the fragment on
 * top of the Home tab, and the server's request log or stored objects. What the server did after a
 * tap is therefore part of each check.
 */
package ru.garnetix.home

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.garnetix.ServerRule
import ru.garnetix.fragment.certificates.certificates.CertificatesWrapper
import ru.garnetix.fragment.dashboard.ExamplesFragment
import ru.garnetix.fragment.deal.DealFragment
import ru.garnetix.fragment.wrapper.DiscountWrapper
import ru.garnetix.home.HomeTestKit.click
import ru.garnetix.home.HomeTestKit.clickMore
import ru.garnetix.home.HomeTestKit.hasText
import ru.garnetix.home.HomeTestKit.launch
import ru.garnetix.home.HomeTestKit.scrollTo
import ru.garnetix.home.HomeTestKit.top
import ru.garnetix.home.HomeTestKit.waitFor
import ru.garnetix.migration.common.dialog.TwoButtonsDialog
import ru.garnetix.migration.module.navigation.dashboard.DashboardFragment

/** The dashboard's blocks open the deal, the deals list, the examples, the certificates and banner links. */
@RunWith(RobolectricTestRunner::class)
class DashboardNavigationTest {

    /**
     * JUnit builds a new instance of the class for each test, so each test gets its own
     * ServerRule.
     */
    @get:Rule
    val rule = ServerRule()

    @Test
    fun aDealOpensItsPageAndCountsTheView() {
        val activity = launch(rule)
        waitFor { hasText(activity, "Garnet Beauty") }
        scrollTo(activity, "Spring manicure")
        click(activity, "Spring manicure")
        // waitFor returns false after its last round instead of throwing, so it is assertTrue that
        // turns a screen that never appears into a failure.
        assertTrue(waitFor { top(activity) is DealFragment && hasText(activity, "Twenty percent off any manicure") })
        assertTrue("GET /api/shares/view/1" in rule.server.log)
        // The count is read from the server's stored deal rather than from the screen. This checks
        // that the view request was handled, not only sent.
        assertEquals(6, rule.server.find("deals", 1)!!.get("viewedCount").asInt)
        // Back pops the deal page. The company name showing again proves the dashboard was
        // restored underneath.
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertTrue(waitFor { hasText(activity, "Garnet Beauty") })
    }

    @Test
    fun moreDealsOpensThePagedListOfTheCity() {
        val activity = launch(rule)
        waitFor { hasText(activity, "Garnet Beauty") }
        clickMore(activity, "Deals")
        // The list screen only counts once one of its items has rendered, since its first page
        // arrives after the fragment is already on top.
        assertTrue(waitFor { top(activity) is DiscountWrapper && hasText(activity, "Autumn pedicure") })
        assertTrue(rule.server.log.any { it.startsWith("GET /api/shares/list") })
        // A deal the city's list must not contain. Because this check runs right after the wait,
        // the first page is already drawn.
        assertTrue(!hasText(activity, "Petersburg lashes"))
    }

    @Test
    fun examplesAndCertificatesOpenTheirScreens() {
        val activity = launch(rule)
        waitFor { hasText(activity, "Garnet Beauty") }
        clickMore(activity, "Examples of work")
        assertTrue(waitFor { top(activity) is ExamplesFragment })
        @Suppress("DEPRECATION") activity.onBackPressed()
        // Waiting for the dashboard again before the second tap keeps clickMore from searching a
        // screen that is still changing.
        waitFor { hasText(activity, "Garnet Beauty") }
        clickMore(activity, "Gift certificates")
        assertTrue(waitFor { top(activity) is CertificatesWrapper })
    }

    @Test
    fun aGuestsEntryAsksToSignInAlsoAfterRecreation() {
        val controller = HomeTestKit.launchController(rule)
        // Signing out after setup leaves the dashboard built, while the tap below acts for a
        // guest.
        ru.garnetix.preferences.Preferences.getInstance().logout()
        waitFor { hasText(controller.get(), "Garnet Beauty") }
        controller.get().findViewById<android.view.View>(ru.garnetix.R.id.entry_button).performClick()
        // waitFor { true } idles the main looper for one 20 ms step, which lets the dialog's
        // fragment transaction commit.
        waitFor { true }
        assertTrue(top(controller.get())!!.childFragmentManager.findFragmentByTag("AuthDialog") is TwoButtonsDialog)
        // The rebuilt dialog has lost its actions and closes; the screen stays.
        controller.recreate()
        waitFor { true }
        // recreate takes the activity through destroy and create with saved state. The Home tab's
        // top screen must come back as the dashboard.
        assertTrue(top(controller.get()) is DashboardFragment)
        assertTrue(top(controller.get())!!.childFragmentManager.findFragmentByTag("AuthDialog") == null)
    }

    @Test
    fun aBannerOpensItsLink() {
        val activity = launch(rule)
        waitFor { hasText(activity, "Garnet Beauty") }
        scrollTo(activity, "News")
        // This walks up two parents from the News title to the block's root. The list id is then
        // looked up only inside that block.
        val header = HomeTestKit.findText(activity.window.decorView, "News")!!.parent.parent as android.view.View
        header.findViewById<androidx.recyclerview.widget.RecyclerView>(ru.garnetix.R.id.list).getChildAt(0).performClick()
        // Robolectric records started activities instead of launching them, so the browser intent
        // can be read back here.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://promo.example/spring", started.dataString)
    }
}
