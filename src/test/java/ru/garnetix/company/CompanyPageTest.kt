package ru.garnetix.company

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.garnetix.R

/** J18: the company page loads the company and shows its widgets, the client's info and the header. */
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
}
