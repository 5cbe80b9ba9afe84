/*
 * Exercises the examples screens: the grid (ExamplesFragment), the list that a grid tap opens
 * (ExampleListFragment), likes sent to the server, and the favourites filter. Each test reaches
 * its screen by replacing the Home tab's top fragment through BaseAppFragment, not by tapping
 * through the dashboard. It then checks both the adapters and the server's stored examples and
 * users.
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
import ru.garnetix.R
import ru.garnetix.ServerRule
import ru.garnetix.fragment.dashboard.ExampleListFragment
import ru.garnetix.fragment.dashboard.ExamplesFragment
import ru.garnetix.home.HomeTestKit.launch
import ru.garnetix.home.HomeTestKit.top
import ru.garnetix.home.HomeTestKit.waitFor

/** The grid of examples, the list, liking, the favourites filter, and Back to the grid. */
@RunWith(RobolectricTestRunner::class)
class ExamplesTest {

    @get:Rule
    val rule = ServerRule()

    /**
     * The view is looked up on each call because both the grid and the list screens inflate a view
     * with this id.
     */
    private fun grid(activity: android.app.Activity) = activity.findViewById<RecyclerView>(R.id.rvExamples)

    @Test
    fun likeInTheListThenBackToTheGridAndFilterFavourites() {
        val activity = launch(rule)
        (top(activity) as ru.garnetix.migration.common.core.BaseAppFragment).replaceFragment(ExamplesFragment.newInstance())
        // The elvis keeps the wait going while the grid has no adapter yet, instead of failing on
        // a null.
        assertTrue(waitFor { top(activity) is ExamplesFragment && (grid(activity)?.adapter?.itemCount ?: 0) == 5 })
        assertTrue(rule.server.log.any { it.startsWith("GET /api/examples/list") })

        // Tapping the second cell opens the list. The wait below also needs row 1 to be bound, or
        // the like tap would hit a null holder.
        grid(activity).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertTrue(waitFor { top(activity) is ExampleListFragment && grid(activity).findViewHolderForAdapterPosition(1) != null })
        // The counter is read before the tap, so the assertion tests an increment of one whatever
        // the seed holds.
        val before = rule.server.find("examples", 4)!!.get("favoritesCount").asInt
        // Row 1 is the second newest example, id 4.
        grid(activity).findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.favorites_count).performClick()
        // One looper step lets the like request finish before the server is checked.
        waitFor { true }
        assertEquals(before + 1, rule.server.find("examples", 4)!!.get("favoritesCount").asInt)
        // The user's liked_examples must now hold example 4, which ties the counter to the
        // signed-in user.
        assertTrue(rule.server.find("users", 1)!!.getAsJsonArray("liked_examples").any { it.asInt == 4 })

        @Suppress("DEPRECATION") activity.onBackPressed()
        assertTrue(waitFor { top(activity) is ExamplesFragment && grid(activity).adapter?.itemCount == 5 })
        // The grid takes back the list's state, the like included.
        assertTrue((grid(activity).adapter as ru.garnetix.adapter.dashboard.ExamplesGridAdapter).items[1].isFavorite)

        // The filter shows the liked examples only.
        activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.unfavorite, 0)
        // A count of 1 means the example just liked is the only favourite.
        assertTrue(waitFor { grid(activity).adapter?.itemCount == 1 })
    }

    @Test
    fun twoFavouritesTakenOutAtOnceBothLeave() {
        // Seeding user 1 with likes on 4 and 5 before launch makes the favourites list start with
        // exactly two rows.
        rule.server.find("users", 1)!!.add("liked_examples", com.google.gson.JsonArray().apply { add(4); add(5) })
        val activity = launch(rule)
        (top(activity) as ru.garnetix.migration.common.core.BaseAppFragment).replaceFragment(
            ExampleListFragment.newInstance(true, 0, arrayListOf(), 0, null, null))
        assertTrue(waitFor { top(activity) is ExampleListFragment && grid(activity).adapter?.itemCount == 2 })
        // Measuring and laying out with a 10000-pixel height binds both rows, so holders exist for
        // positions 0 and 1.
        grid(activity).apply { measure(0, 0); layout(0, 0, 1080, 10000) }
        // Both taps go out before either answer comes back.
        for (row in 0..1) grid(activity).findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(R.id.favorites_count).performClick()
        // Both rows must leave, so the second answer must not bring back the row the first one
        // removed.
        assertTrue(waitFor { grid(activity).adapter?.itemCount == 0 })
        // The server agrees: both unlikes were applied to the user.
        assertEquals(0, rule.server.find("users", 1)!!.getAsJsonArray("liked_examples").size())
    }
}
