/*
 * Opens Garnet Beauty's page through CompanyTestBase and checks what it loads: the info request,
 * its 9 widgets, the description, the bonus shown to the signed-in client, and the header address.
 * The group services test works two lists deep. It lays out the widget list and then a row's
 * nested workers or tags list by hand, so their children exist before they are clicked.
 */
package ru.garnetix.company

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.garnetix.R
import ru.garnetix.fragment.CompanyFragmentV2
import ru.garnetix.fragment.groupService.groupServiceItem.GroupServiceFragment

/** The company page loads the company and shows its widgets, the client's info and the header. */
@RunWith(RobolectricTestRunner::class)
class CompanyPageTest : CompanyTestBase() {

    @Test
    fun pageShowsTheServersCompanyWithItsWidgets() {
        rule.signIn()
        val page = openCompany()
        assertTrue("GET /api/company/info/1/" in rule.server.log)
        val widgets = page.requireView().findViewById<RecyclerView>(R.id.company_widgets).adapter!!
        // every block company 1 has in the data, deals and certificates included
        assertEquals(9, widgets.itemCount)
        val description = widgetView(page, "DescriptionWidget", R.id.tvDescription) as TextView
        assertTrue(description.text.startsWith("A salon for hair and nails"))
        assertEquals("300", page.requireView().findViewById<TextView>(R.id.tvBonus).text.toString())
        assertEquals("Tverskaya 1", activity.findViewById<TextView>(R.id.tvAddress).text.toString())
    }

    /** The group services widget shows each service's workers; a worker's picture or a tag opens that worker's service. */
    @Test
    fun groupServicesWidgetShowsWorkersAndOpensTheirService() {
        openCompany()
        // Looks the page up through top() on each call so it still works after popBackStack;
        // measure(0, 0) passes UNSPECIFIED specs, and the 4000 by 2000 layout binds the rows.
        fun row(i: Int): View {
            val services = widgetView(top() as CompanyFragmentV2, "GroupServicesWidget", R.id.groupServices) as RecyclerView
            services.measure(0, 0)
            services.layout(0, 0, 4000, 2000)
            return services.findViewHolderForAdapterPosition(i)!!.itemView
        }
        // Lays out a nested list and returns its first child, the view a user would tap.
        fun first(list: RecyclerView): View {
            list.measure(0, 0)
            list.layout(0, 0, 1000, 200)
            return list.getChildAt(0)
        }
        // The first service has one worker; the second service's first worker and its first tag
        // each open the Stretching service.
        assertEquals(1, row(0).findViewById<RecyclerView>(R.id.rvWorkers).adapter!!.itemCount)
        first(row(1).findViewById(R.id.rvWorkers)).performClick()
        idle()
        assertEquals("Stretching", (top() as GroupServiceFragment).requireView().findViewById<TextView>(R.id.tvTitle).text.toString())
        // Returns to the company page before the tag is tried.
        wrapper.popBackStack()
        idle()
        first(row(1).findViewById(R.id.tags)).performClick()
        idle()
        assertEquals("Stretching", (top() as GroupServiceFragment).requireView().findViewById<TextView>(R.id.tvTitle).text.toString())
    }
}
