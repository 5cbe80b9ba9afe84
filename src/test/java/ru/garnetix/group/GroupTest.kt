/*
 * Tests for group booking: the service list, one service and its share Intent, choosing sessions
 * day by day, setting places on the confirmation screen, and the server refusing more places than
 * are left. Each screen is pushed into the Entries tab's wrapper by open, in the same way the
 * company page pushes it. Rows of nested lists are reached by laying out the outer list, taking
 * the inner list from one of its rows, and laying that out as well. Results are checked in the
 * fake server's groupSessions and entries, and the last test calls the repository directly without
 * any screen.
 */
package ru.garnetix.group

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.ServerRule
import ru.garnetix.activity.GarnetixActivity
import ru.garnetix.fragment.groupService.confirmGroupServiceEntry.ConfirmGroupServiceEntryFragment
import ru.garnetix.fragment.groupService.entryTime.GroupServiceEntryTimeFragment
import ru.garnetix.fragment.groupService.groupServiceItem.GroupServiceFragment
import ru.garnetix.fragment.groupService.groupServices.GroupServicesFragment
import ru.garnetix.fragment.wrapper.WrapperFragment
import ru.garnetix.migration.data.RepositoryImpl
import ru.garnetix.migration.entity.Company
import ru.garnetix.migration.entity.retrofit.request.GroupConfirmRequest

/** Group services and their sessions, places and confirmation. */
@RunWith(RobolectricTestRunner::class)
class GroupTest {

    @get:Rule
    val rule = ServerRule()

    /**
     * Company 1 with both names set to Studio; the share text must contain that name.
     */
    private val company = Company(1, "Studio").apply { companyName = "Studio" }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Opens [screen] in a tab's wrapper, as the company page does. */
    private fun open(screen: Fragment): Pair<GarnetixActivity, WrapperFragment> {
        val activity = Robolectric.buildActivity(GarnetixActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_entries
        idle()
        val tab = activity.supportFragmentManager.primaryNavigationFragment as WrapperFragment
        tab.replaceFragment(screen)
        idle()
        return activity to tab
    }

    private fun laidOut(list: RecyclerView): RecyclerView {
        // Exact specs give the list a 1080x8000 box so that every row gets a holder, for inner
        // lists as well as outer ones.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 8000)
        return list
    }

    /**
     * The !! fails the test if the position has no holder after layout.
     */
    private fun row(list: RecyclerView, position: Int): View = laidOut(list).findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * first throws NoSuchElementException if no session has that id string.
     */
    private fun session(id: String) = rule.server.objects("groupSessions").first { it.get("id").asString == id }

    @Test
    fun listServiceAndShare() {
        val (activity, tab) = open(GroupServicesFragment.newInstance(company))
        val list = tab.current!!.requireView().findViewById<RecyclerView>(R.id.rvGroupServices)
        // The fixture has three group services, and the list was loaded through the service_list
        // request.
        assertEquals(3, list.adapter!!.itemCount)
        assertTrue(rule.server.log.contains("GET /api/groupbooking/service_list/"))

        row(list, 0).performClick()
        idle()
        // Clicking row 0 makes that service's page the wrapper's current screen.
        val service = tab.current as GroupServiceFragment
        assertEquals("Morning yoga", service.requireView().findViewById<TextView>(R.id.tvTitle).text.toString())

        service.requireView().findViewById<View>(R.id.icShare).performClick()
        // Share starts a chooser; the text itself lies in the wrapped Intent under EXTRA_INTENT
        // and must hold the title, the company name and the link.
        val chooser = shadowOf(activity).nextStartedActivity
        val text = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.contains("Morning yoga") && text.contains("Studio") && text.contains("https://garnetix.example/g/1"))
    }

    /** Share before the service has loaded (here the load fails) does nothing. */
    @Test
    fun shareBeforeTheServiceLoads() {
        // With the server down, the service page never receives its data.
        rule.server.shutdown()
        val (activity, tab) = open(GroupServiceFragment.newInstance(company, "1"))
        // Clears any activity started while the screen opened, so only a start from the share
        // click could show below.
        shadowOf(activity).clearNextStartedActivities()
        tab.current!!.requireView().findViewById<View>(R.id.icShare).performClick()
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun chooseSessionsSetPlacesAndConfirm() {
        rule.signIn()
        val (activity, tab) = open(GroupServiceEntryTimeFragment.newInstance(company, "1"))
        val days = tab.current!!.requireView().findViewById<RecyclerView>(R.id.rvSessions)
        // The fixture's sessions fall on two days, one row per day.
        assertEquals(2, days.adapter!!.itemCount)
        // The first session of the first day, then the second of that day and the first of the next.
        row(row(days, 0).findViewById(R.id.rvEntryTime), 0).performClick()
        row(row(days, 0).findViewById(R.id.rvEntryTime), 1).performClick()
        row(row(days, 1).findViewById(R.id.rvEntryTime), 0).performClick()
        tab.current!!.requireView().findViewById<View>(R.id.btnNext).performClick()
        idle()

        val confirm = tab.current as ConfirmGroupServiceEntryFragment
        val places = confirm.requireView().findViewById<RecyclerView>(R.id.rvConfirmEntries)
        // The sessions of both days go on; the last two are taken off again.
        assertEquals(3, places.adapter!!.itemCount)
        // After the first removal the former third row moves to position 1, so two clicks at
        // position 1 remove the second and third sessions.
        repeat(2) { row(places, 1).findViewById<View>(R.id.icDelete).performClick() }
        val item = row(places, 0)
        // The last session stays.
        item.findViewById<View>(R.id.icDelete).performClick()
        // With one session left, delete is refused and a toast shows the alert_last_session text.
        assertEquals(Garnetix.getStr(R.string.alert_last_session), ShadowToast.getTextOfLatestToast())
        // 3 places are left: the count stops there.
        repeat(4) { item.findViewById<View>(R.id.btnPlus).performClick() }
        // The count is read as the text of the row's counter view.
        assertEquals("3", item.findViewById<TextView>(R.id.count).text.toString())

        confirm.requireView().findViewById<View>(R.id.btnContinue).performClick()
        idle()
        // Confirming updates the server: session 11's clientCount reads 10, and an entry for
        // session 11 with 3 places exists.
        assertEquals(10, session("11").get("clientCount").asInt)
        assertTrue(rule.server.objects("entries").any { it.get("session")?.asString == "11" && it.get("places").asInt == 3 })
        // The follow-up dialog is shown through the activity's fragment manager, not the screen's.
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("GoToEntryDialog"))
    }

    @Test
    fun moreThanTheLeftPlacesIsRefused() {
        rule.signIn()
        // Asks for 2 places on session 12; blockingGet waits for the answer on the test thread.
        val answer = RepositoryImpl.getInstance().confirmGroupBooking(1, GroupConfirmRequest(mapOf("12" to 2))).blockingGet()
        assertTrue(answer.isError)
        // The refused request leaves session 12's count at 9.
        assertEquals(9, session("12").get("clientCount").asInt)
    }
}
