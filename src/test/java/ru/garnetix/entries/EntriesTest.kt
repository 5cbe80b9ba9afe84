/*
 * Tests for the Entries tab of GarnetixActivity: the sign-in prompt, the upcoming and archive
 * pages, cancelling through confirmation dialogs, hiding archive entries, and the row buttons that
 * open chat, the company, the rules and rebooking. Before each test, company 1 is added to the
 * fake server if it is missing. Each test opens the tab, finds the page fragments by class and
 * drives them through laid-out rows and the positive buttons of their dialog fragments. Every
 * click or delivered result is followed by idle, so fragment transactions and server answers reach
 * the page before its entries are compared with the expected ids and with the server's stored
 * objects.
 */
package ru.garnetix.entries

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.garnetix.R
import ru.garnetix.ServerRule
import ru.garnetix.activity.EntryActivity
import ru.garnetix.activity.GarnetixActivity
import ru.garnetix.activity.LoginActivity
import ru.garnetix.dialog.DeleteDialog
import ru.garnetix.fragment.entry.AbsEntries
import ru.garnetix.fragment.entry.FutureEntries
import ru.garnetix.fragment.entry.PastEntries
import ru.garnetix.fragment.wrapper.WrapperFragment
import ru.garnetix.migration.entity.Entry

/** The Entries tab: upcoming, cancel, archive and the row actions. */
@RunWith(RobolectricTestRunner::class)
class EntriesTest {

    @get:Rule
    val rule = ServerRule()

    /**
     * Entry rows refer to company 1, so a company named Studio is added unless the server data
     * already has one; the null check avoids adding a duplicate.
     */
    @Before
    fun company() {
        if (rule.server.find("companies", 1) == null) {
            rule.server.list("companies").add(JsonObject().apply {
                addProperty("id", 1)
                addProperty("name", "Studio")
                addProperty("companyName", "Studio")
            })
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Builds the main screen and selects the Entries tab; idle lets the tab's pages attach and
     * finish their first load.
     */
    private fun openTab(): GarnetixActivity {
        val activity = Robolectric.buildActivity(GarnetixActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_entries
        idle()
        return activity
    }

    /**
     * Finds the page through the activity by class and casts it; the !! fails the test if that
     * page is not attached.
     */
    private fun <T : AbsEntries> page(activity: GarnetixActivity, type: Class<T>): T = type.cast(activity.findFragmentByClass(type))!!

    /**
     * The ids in the page's current order, so the assertions check both content and order.
     */
    private fun ids(page: AbsEntries) = page.entries.map { it.id }

    /** The row [position] of the page's list, laid out. */
    private fun row(page: AbsEntries, position: Int): View {
        val list = page.requireView().findViewById<RecyclerView>(R.id.future_visit_list)
        // Exact 1080x8000 specs leave room for every row of these short lists, so each row has a
        // holder; both pages use the same list id.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 8000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun click(page: AbsEntries, position: Int, id: Int) {
        row(page, position).findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Dialogs are shown through the page's child fragment manager under the given tag; the cast
     * fails if the dialog is not an AlertDialog.
     */
    private fun dialog(page: Fragment, tag: String): AlertDialog =
        (page.childFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog

    /**
     * Taps the positive button, then idles so that the request it sends and the answer both reach
     * the page.
     */
    private fun confirm(page: Fragment, tag: String) {
        dialog(page, tag).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * The server's stored entry, read to check the flags the app's requests set on it.
     */
    private fun entry(id: Int) = rule.server.find("entries", id)!!

    @Test
    fun signedOutTheTabOffersSignIn() {
        val activity = openTab()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.auth_layout).visibility)
        activity.findViewById<View>(R.id.auth_button).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // While signed out, no request that mentions bookings reaches the server.
        assertTrue(rule.server.log.none { it.contains("bookings") })
    }

    @Test
    fun upcomingEntriesComeFromTheServer() {
        rule.signIn()
        val activity = openTab()
        val future = page(activity, FutureEntries::class.java)
        // The fixture's two upcoming entries arrive in the order 101, 102.
        assertEquals(listOf(101L, 102L), ids(future))
        assertEquals(2, future.adapter.itemCount)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.auth_layout).visibility)
        // Opening the tab resets its counter.
        assertEquals(0, rule.server.find("users", 1)!!.getAsJsonObject("badges").get("journal").asInt)
        // A booking made meanwhile hands its new entries to the tab.
        val booked = Entry(id = 200, millisStart = future.entries[0].millisStart + 1, serviceName = "Massage")
        // The activity passes a result with these request and result codes on to the tab, with the
        // new entries in the super extra.
        activity.onActivityResult(2002, 221, Intent().putParcelableArrayListExtra("super", arrayListOf(booked)))
        idle()
        assertEquals(listOf(101L, 200L, 102L), ids(future))
    }

    @Test
    fun cancelAfterConfirmation() {
        rule.signIn()
        val future = page(openTab(), FutureEntries::class.java)
        // Cancelling entry 101 goes straight to the cancel confirmation, while entry 102 below
        // first shows RuleDialog; the difference comes from the fixture.
        click(future, 0, R.id.tvCancel)
        confirm(future, "CancelEntryDialog")
        // The server marks the cancelled entry isDeleted, and the page drops it from its list.
        assertTrue(entry(101).get("isDeleted").asBoolean)
        assertEquals(listOf(102L), ids(future))
    }

    @Test
    fun cancelGoesThroughTheRules() {
        rule.signIn()
        val future = page(openTab(), FutureEntries::class.java)
        click(future, 1, R.id.tvCancel)
        confirm(future, "RuleDialog")
        confirm(future, "CancelEntryDialog")
        assertTrue(entry(102).get("isDeleted").asBoolean)
        assertEquals(listOf(101L), ids(future))
    }

    @Test
    fun archiveHidesOneAndClearsAll() {
        rule.signIn()
        val activity = openTab()
        val past = page(activity, PastEntries::class.java)
        // The archive lists its entries newest first: 104, then 103.
        assertEquals(listOf(104L, 103L), ids(past))
        // On an archive row the same button opens DeleteDialog for that one entry.
        click(past, 0, R.id.tvCancel)
        // The delete dialog hands its code back to the page that showed it.
        val delete = past.childFragmentManager.findFragmentByTag("DeleteDialog")!!
        // The dialog's answer is delivered by calling the page's onActivityResult with the code
        // that the dialog holds, read through its getCustomCode getter, and with RESULT_OK.
        past.onActivityResult(delete.javaClass.getMethod("getCustomCode").invoke(delete) as Int, Activity.RESULT_OK, null)
        idle()
        // The server sets hidden on entry 104, and the page drops it.
        assertTrue(entry(104).get("hidden").asBoolean)
        assertEquals(listOf(103L), ids(past))

        // Page 1 of the pager is the archive, and the clear menu item is used while that page is
        // shown.
        activity.findViewById<ViewPager>(R.id.pager).currentItem = 1
        idle()
        activity.toolbar.menu.performIdentifierAction(R.id.archive_clear, 0)
        idle()
        // Answering DELETE_CODE with OK hides every remaining archive entry through one hide_all
        // request.
        past.onActivityResult(DeleteDialog.DELETE_CODE, Activity.RESULT_OK, null)
        idle()
        assertTrue(entry(103).get("hidden").asBoolean)
        assertTrue(past.entries.isEmpty())
        assertTrue(rule.server.log.contains("GET /api/record/hide_all"))
    }

    @Test
    fun rowOpensChatCompanyConditionsAndMove() {
        rule.signIn()
        val activity = openTab()
        val future = page(activity, FutureEntries::class.java)
        // The Entries tab's wrapper is the primary navigation fragment, and the row actions push
        // their screens onto it.
        val tab = activity.supportFragmentManager.primaryNavigationFragment as WrapperFragment

        click(future, 0, R.id.tvContact)
        assertEquals("ChatWrapper", tab.current!!.javaClass.simpleName)
        // After popping back, the pages are looked up again before the next click, and the fresh
        // reference is used from then on.
        tab.popBackStack()
        idle()

        val again = page(activity, FutureEntries::class.java)
        click(again, 0, R.id.tvCompany)
        assertEquals("CompanyWrapper", tab.current!!.javaClass.simpleName)
        tab.popBackStack()
        idle()

        val third = page(activity, FutureEntries::class.java)
        // The conditions button of entry 102 shows RuleDialog, which is dismissed before the next
        // action.
        click(third, 1, R.id.btnConditions)
        assertNotNull(dialog(third, "RuleDialog"))
        dialog(third, "RuleDialog").dismiss()
        idle()

        // Move starts EntryActivity for a result in MOVE_MODE, carrying the id of entry 101.
        click(third, 0, R.id.tvMove)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(EntryActivity::class.java.name, started.intent.component!!.className)
        assertEquals(EntryActivity.MOVE_MODE, started.intent.getIntExtra("create_mode", 0))
        assertEquals(101L, started.intent.getLongExtra("entry_id", 0))
        // The booking hands back the moved entry, which takes its place by date.
        val moved = Entry(id = 101, millisStart = Long.MAX_VALUE / 2, serviceName = "Haircut")
        // receiveResult delivers the answer to the activity as if the booking screen had returned
        // it.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("entry", moved))
        idle()
        // The moved start is far in the future, so entry 101 now sorts after 102.
        assertEquals(listOf(102L, 101L), ids(third))
        // The old copy of 101 is replaced, not kept beside the new one.
        assertFalse(third.entries.any { it.id == 101L && it.millisStart != moved.millisStart })
    }
}
