/*
 * Shared setup for the company tests. openCompany builds the main activity, sets a city, opens the
 * catalog tab and taps the company's row, then stores the activity, its controller and the
 * catalog's CompanyWrapper in fields the tests read afterwards. top then finds the screen inside
 * that wrapper, widgetView finds views inside a page's widgets, and the remaining helpers read the
 * rule's server. The fields are lateinit, so top, and any read of activity or controller, throws
 * UninitializedPropertyAccessException before openCompany has run.
 */
package ru.garnetix.company

import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.garnetix.R
import ru.garnetix.ServerRule
import ru.garnetix.activity.GarnetixActivity
import ru.garnetix.fragment.CompanyFragmentV2
import ru.garnetix.fragment.wrapper.CompanyWrapper
import ru.garnetix.fragment.wrapper.WrapperFragment
import ru.garnetix.migration.data.RepositoryImpl
import ru.garnetix.migration.entity.City
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.time.Duration

/** Opens a company page in the main activity against the server replacement. */
abstract class CompanyTestBase {

    @get:Rule
    val rule = ServerRule()

    lateinit var activity: GarnetixActivity
    lateinit var controller: org.robolectric.android.controller.ActivityController<GarnetixActivity>
    lateinit var wrapper: CompanyWrapper

    /**
     * Advances the main looper's clock by 500 ms and runs whatever falls due in that time, so
     * short delays queued by the screens complete.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /** Opens the company from its row in the catalog tab, as the user does. */
    fun openCompany(name: String = "Garnet Beauty"): CompanyFragmentV2 {
        // The city is set before the activity is built, so the catalog opens with it already
        // chosen.
        RepositoryImpl.getInstance().city = City(1, "Moscow", LatLng(55.7558, 37.6173))
        controller = Robolectric.buildActivity(GarnetixActivity::class.java).setup()
        activity = controller.get()
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_catalog
        idle()
        // Each bottom tab's wrapper is tagged "tab_" followed by the menu item id.
        val tab = activity.supportFragmentManager.findFragmentByTag("tab_${R.id.nav_catalog}") as WrapperFragment
        val list = tab.current!!.requireView().findViewById<RecyclerView>(R.id.companies)
        // Zero measure specs are UNSPECIFIED; the 1080 by 4000 layout creates the rows, and first
        // throws when no laid-out row carries the name.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 4000)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView?>(R.id.tvCompanyName)?.text?.toString() == name }.performClick()
        idle()
        // Tapping the row made the company wrapper the tab's current screen.
        wrapper = tab.current as CompanyWrapper
        return top() as CompanyFragmentV2
    }

    /** The screen on top of the company wrapper. */
    fun top(): Fragment = wrapper.current!!

    /** The first view with [id] inside the widget whose tag is [tag]. */
    fun widgetView(page: CompanyFragmentV2, tag: String, id: Int): View {
        val list = page.requireView().findViewById<RecyclerView>(R.id.company_widgets)
        list.measure(0, 0)
        // The layout is 20000 pixels tall so that every widget gets a holder; the loop checks only
        // children that are laid out.
        list.layout(0, 0, 1080, 20000)
        for (i in 0 until list.childCount) {
            val holder = list.getChildViewHolder(list.getChildAt(i)) as ru.garnetix.adapter.CompanyInfoAdapter.WidgetHolder
            if (holder.widget?.tag == tag) return holder.container.findViewById(id)
        }
        throw AssertionError("no $tag")
    }

    fun userFavorites(): JsonArray? = rule.server.find("users", 1)!!.getAsJsonArray("favorites")

    fun reviews(): List<JsonObject> = rule.server.objects("reviews")
}
