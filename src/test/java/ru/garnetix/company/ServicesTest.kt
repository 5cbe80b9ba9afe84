/*
 * Robolectric tests that open the company page and follow its services and workers widgets to the
 * screen pushed on top and to the Intent that starts the booking EntryActivity. The rule, wrapper,
 * activity, openCompany, widgetView, top and idle all come from CompanyTestBase. Each click or
 * fragment replacement is followed by idle, so the queued transaction runs before top() is read.
 * Robolectric's shadow of the activity records started activities instead of launching them, so
 * the booking extras can be read back.
 */
package ru.garnetix.company

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.garnetix.R
import ru.garnetix.activity.EntryActivity
import ru.garnetix.fragment.service.ServiceDescriptionFragment
import ru.garnetix.fragment.service.ServicesFragment
import ru.garnetix.fragment.worker.WorkerFragment
import ru.garnetix.fragment.wrapper.WorkerWrapper
import ru.garnetix.migration.entity.Service

/** Services and one service's description, the worker page; both book in EntryActivity. */
@RunWith(RobolectricTestRunner::class)
class ServicesTest : CompanyTestBase() {

    /**
     * RecyclerView creates view holders only during a layout pass, so the list is measured and
     * laid out before the holder is fetched; the !! fails the test if the position has no holder,
     * for example when it is past the adapter's count.
     */
    private fun RecyclerView.row(position: Int): View {
        // measure(0, 0) passes UNSPECIFIED specs, so the list sizes itself, and layout then gives
        // it a 1080x5000 box.
        measure(0, 0); layout(0, 0, 1080, 5000)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun serviceDescriptionShowsTheServiceAndBooksWithAWorker() {
        rule.signIn()
        val page = openCompany()
        (widgetView(page, "ServicesWidget", R.id.services) as RecyclerView).row(0).performClick()
        idle()
        val description = top() as ServiceDescriptionFragment
        val view = description.requireView()
        assertEquals("Haircut", view.findViewById<TextView>(R.id.tvName).text.toString())
        assertEquals("A cut with washing and styling.", view.findViewById<TextView>(R.id.tvDescription).text.toString())
        val workers = view.findViewById<RecyclerView>(R.id.workers_list)
        assertEquals(2, workers.adapter!!.itemCount)
        // Row 1 is the second of the two workers; the booking Intent must carry that worker's id 2
        // and, as its only service, the service with id 1.
        workers.row(1).performClick()
        val booking = shadowOf(activity).nextStartedActivity
        assertEquals(EntryActivity::class.java.name, booking.component!!.className)
        // getIntExtra defaults to 0, so a missing extra fails the assertion instead of throwing.
        assertEquals(2, booking.getIntExtra("master_id", 0))
        assertEquals(1, booking.getParcelableArrayListExtra("services", Service::class.java)!!.single().id)

    }

    @Test
    fun servicesListShowsEveryService() {
        openCompany()
        // Opens the full list straight through the wrapper without signing in; the Company id 1
        // matches the fixture's company.
        wrapper.replaceFragment(ServicesFragment.newInstance(ru.garnetix.migration.entity.Company(1, "Garnet Beauty")))
        idle()
        val list = (top() as ServicesFragment).requireView().findViewById<RecyclerView>(R.id.services)
        // Reading rows 0 to 2 in adapter order checks the order of the services as well as their
        // names.
        assertEquals(listOf("Haircut", "Colouring", "Manicure"),
            (0 until 3).map { list.row(it).findViewById<TextView>(R.id.service_name).text.toString() })
    }

    @Test
    fun workerPageShowsTheWorkerAndBooksWithThem() {
        rule.signIn()
        val page = openCompany()
        (widgetView(page, "WorkersWidget", R.id.workers) as RecyclerView).row(1).performClick()
        idle()
        // The expected worker is read from the server's own data as the second worker of company
        // 1, the same index that was clicked, so the test follows the fixture instead of fixed
        // strings.
        val expected = rule.server.objects("workers").filter { it.get("company").asInt == 1 }[1]
        // The worker page is shown inside a WorkerWrapper, so the fragment under test is the
        // wrapper's current child.
        val worker = (top() as WorkerWrapper).current as WorkerFragment
        val view = worker.requireView()
        assertEquals(expected.get("username").asString, view.findViewById<TextView>(R.id.tvWorkerName).text.toString())
        assertEquals(expected.getAsJsonArray("services").size(), view.findViewById<RecyclerView>(R.id.services).adapter!!.itemCount)
        view.findViewById<View>(R.id.record_button).performClick()
        val booking = shadowOf(activity).nextStartedActivity
        assertEquals(EntryActivity::class.java.name, booking.component!!.className)
        assertEquals(expected.get("id").asInt, booking.getIntExtra("master_id", 0))
    }
}
