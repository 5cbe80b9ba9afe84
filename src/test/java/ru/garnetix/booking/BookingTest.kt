/*
 * Robolectric tests of single-service booking in EntryActivity against the test server: loading
 * workers, the appointment sheet that starts booking, the worker step, holding and editing a time,
 * confirming it, and the error paths. Each test signs in where needed, launches the activity
 * through the base class, acts on views or calls onMenuItemClick, then idles so server answers are
 * handled before the asserts. Server state is checked through its request log, its records and its
 * entries.
 */
package ru.garnetix.booking

import android.content.DialogInterface
import android.content.Intent
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import androidx.recyclerview.widget.RecyclerView
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.activity.EntryActivity
import ru.garnetix.activity.GarnetixActivity
import ru.garnetix.fragment.CreateAppointmentDialog
import ru.garnetix.fragment.multientry.ChooseServicesFragment
import ru.garnetix.fragment.multientry.ScheduleSliderFragment
import ru.garnetix.fragment.multientry.SingleWorkerFragment
import ru.garnetix.fragment.multientry.TimeTypeFragment
import ru.garnetix.fragment.multientry.summary.SuperEntrySummary
import ru.garnetix.migration.entity.Company
import ru.garnetix.migration.entity.Entry
import ru.garnetix.migration.entity.company.CompanyInfo
import ru.garnetix.util.DateUtil
import ru.garnetix.view.time.MultiEntryTimeView
import java.util.Calendar

/** Booking in EntryActivity. */
@RunWith(RobolectricTestRunner::class)
class BookingTest : BookingTestBase() {

    /**
     * A menu item with only the Next id, passed straight to each step's onMenuItemClick.
     */
    private val next: MenuItem = RoboMenuItem(R.id.next)

    /** The company's workers load and the services step opens; with no workers it says so. */
    @Test
    fun startLoadsWorkersAndOpensTheBooking() {
        rule.signIn()
        val activity = launch(1, EntryActivity.FROM_SERVICE)
        // The workers request must show up in the server's request log.
        assertTrue("GET /api/company/workers/1/" in rule.server.log)
        assertEquals(listOf("Olga", "Irina"), activity.workerList.map { it.username })
        assertTrue(wrapper(activity).current is ChooseServicesFragment)

        // Company 9 has no workers, so the activity shows the no-workers hint instead of the
        // steps.
        val empty = launch(9, EntryActivity.FROM_SERVICE)
        assertEquals(Garnetix.getStr(R.string.hint_all_workers_is_not_available),
            empty.findViewById<TextView>(R.id.tv_message).text.toString())
    }

    /** The company's booking sheet offers booking by services and starts EntryActivity for it. */
    @Test
    fun appointmentSheetStartsBookingByServices() {
        // Any activity can host the sheet; it is used here only to catch the activity the sheet
        // starts.
        val host = Robolectric.buildActivity(GarnetixActivity::class.java).setup().get()
        val info = CompanyInfo().apply {
            id = 1
            titles = Company.Titles(services = "Services", resources = "Specialists")
        }
        val sheet = CreateAppointmentDialog.newInstance(info)
        sheet.show(host.supportFragmentManager)
        idle()
        // The services group is hidden, which leaves only the services entry to tap.
        assertEquals(View.GONE, sheet.requireView().findViewById<View>(R.id.groupServices).visibility)
        sheet.requireView().findViewById<TextView>(R.id.services).performClick()
        idle()
        val started = shadowOf(host).nextStartedActivityForResult
        // Booking starts for a result with request code 2002 and create_mode FROM_SERVICE.
        assertEquals(2002, started.requestCode)
        assertEquals(EntryActivity.FROM_SERVICE, started.intent.getIntExtra("create_mode", 0))
        assertEquals(EntryActivity::class.java.name, started.intent.component!!.className)
    }

    /** One service: its workers come from the server; Next refuses until one is picked. */
    @Test
    fun workerStepRefusesNextWithoutAWorker() {
        rule.signIn()
        val activity = launch(1, services = listOf(1))
        val step = wrapper(activity).current as SingleWorkerFragment
        layout(activity)
        step.onMenuItemClick(next)
        assertEquals(Garnetix.getStr(R.string.worker_is_not_checked), ShadowToast.getTextOfLatestToast())

        // The row at index 1 is the second worker, whose id is 2.
        clickRow(step.requireView().findViewById(R.id.workers_services), 1)
        assertEquals(2, wrapper(activity).getWorkerIDAt(0))
        step.onMenuItemClick(next)
        idle()
        assertTrue(wrapper(activity).current is TimeTypeFragment)
    }

    /** A fixed worker's schedule; a picked time is held, the summary confirms it. */
    @Test
    fun scheduleHoldsATimeAndTheSummaryConfirmsIt() {
        rule.signIn()
        val activity = launch(1, workerId = 1, services = listOf(1))
        val step = wrapper(activity).current as ScheduleSliderFragment
        layout(activity)
        // The first free time of the first page.
        val time = timeButtons(step.requireView()).first()
        // The day tabs show consecutive days from the first page's.
        val bar = step.requireView().findViewById<RecyclerView>(R.id.header)
        val tabs = (0 until bar.childCount).map { bar.getChildAt(it).findViewById<TextView>(R.id.tab_day).text.toString() }
        // The time button sits in a row inside MultiEntryTimeView, so two parents up gives the
        // view whose date is the page's day.
        val first = Calendar.getInstance().apply { timeInMillis = DateUtil.getMillis((time.parent.parent as MultiEntryTimeView).date!!) }
        // Each expected tab is the first day plus its index, formatted with ", " turned into a
        // line break.
        assertEquals(tabs.indices.map { DateUtil.formatDay((first.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, it) }.timeInMillis).replace(", ", "\n") }, tabs)
        time.performClick()
        idle()
        val hold = records().single()
        assertEquals("hold", hold.get("status").asString)
        assertEquals(1, hold.get("workerId").asInt)
        assertTrue(hold.get("timeBegin").asString.endsWith(time.text.toString()))
        assertEquals(listOf("${shown(hold)} Haircut 1500"), summaryRows(activity))

        // Change time: another time on the schedule edits the hold, and the summary shows it.
        activity.onBackPressed()
        idle()
        // more_area shows the times again, so the view is laid out again before the buttons are
        // read.
        step.requireView().findViewById<View>(R.id.more_area).performClick()
        idle()
        layout(activity)
        val other = timeButtons(step.requireView())[1]
        other.performClick()
        idle()
        step.onMenuItemClick(next)
        idle()
        // The same hold object is read again, so this check relies on records() giving the
        // server's own objects and not copies.
        assertTrue(hold.get("timeBegin").asString.endsWith(other.text.toString()))
        assertEquals(listOf("${shown(hold)} Haircut 1500"), summaryRows(activity))

        val summary = wrapper(activity).current as SuperEntrySummary
        summary.requireView().findViewById<TextView>(R.id.record_button).performClick()
        idle()
        // Confirming turns the hold into a booked record and adds an entry with the same id.
        assertEquals("booked", records().single().get("status").asString)
        assertTrue(rule.server.objects("entries").any { it.get("id").asLong == hold.get("id").asLong })
        // The activity finishes with result code 221 and returns the new entries under "super".
        assertEquals(221, shadowOf(activity).resultCode)
        val entries = shadowOf(activity).resultIntent.getParcelableArrayListExtra<Entry>("super")!!
        assertEquals(hold.get("id").asLong, entries.single().id)
        // The new entry carries what Entries shows; so does the server's, with the company's currency.
        assertEquals(listOf("Haircut", 1500.0, "Olga"), entries.single().let { listOf(it.serviceName, it.services.single().cost, it.workerName) })
        val booked = rule.server.objects("entries").last()
        assertEquals(listOf("RUB", 1500.0), listOf(booked.getAsJsonObject("currency").get("abbr").asString,
            booked.getAsJsonArray("services")[0].asJsonObject.get("cost").asDouble))
    }

    /** A slot taken meanwhile answers "606" and the screen says so. */
    @Test
    fun aSlotTakenMeanwhileSaysSo() {
        rule.signIn()
        val activity = launch(1, workerId = 1, services = listOf(1))
        layout(activity)
        val step = wrapper(activity).current as ScheduleSliderFragment
        val time = timeButtons(step.requireView()).first()
        val date = time.let { (it.parent.parent as MultiEntryTimeView).date }
        // A booked record of another user, starting at the same time, is added before the tap, so
        // the hold clashes.
        rule.server.list("records").add(JsonParser.parseString(
            """{"id": 50, "user": 2, "company": 1, "workerId": 1, "services": [], "status": "booked",
                "timeBegin": "$date ${time.text}", "timeEnd": "$date 23:59"}"""
        ))
        time.performClick()
        idle()
        // The clash opens UpdateTimeDialog, and no second record is added.
        assertNotNull(step.childFragmentManager.findFragmentByTag("UpdateTimeDialog"))
        assertEquals(1, records().size)
    }

    /** A hold answered with no record ids leaves the time unheld, and Next stays refused. */
    @Test
    fun aHoldWithoutIdsStaysUnheld() {
        rule.signIn()
        val activity = launch(1, workerId = 1, services = listOf(1))
        layout(activity)
        // Only the next reservation gets an empty record list.
        answerOnce("record/reservation", JsonParser.parseString("{\"record\": []}"))
        timeButtons(wrapper(activity).current!!.requireView()).first().performClick()
        idle()
        // The screen stays on the schedule: the entry has no id and Next keeps refusing.
        assertTrue(wrapper(activity).current is ScheduleSliderFragment)
        assertEquals(0L, wrapper(activity).entries.single().id)
        assertEquals(Garnetix.getStr(R.string.time_not_checked), ShadowToast.getTextOfLatestToast())
    }

    /** A failed load of the company or its workers shows the error view, not an endless progress bar. */
    @Test
    fun aFailedLoadShowsTheError() {
        rule.signIn()
        // With the server down, every request fails.
        rule.server.shutdown()
        // A second activity starts from an intent carrying only a Company, so the error path is
        // also covered without launch's usual setup.
        val untitled = Intent(RuntimeEnvironment.getApplication(), EntryActivity::class.java).putExtra("beauty_shop", Company(1, "Salon 1"))
        // Both activities must hide the progress bar and show the error view with error_loading.
        for (activity in listOf(launch(1), Robolectric.buildActivity(EntryActivity::class.java, untitled).setup().get().also { idle() })) {
            assertEquals(View.GONE, activity.findViewById<View>(R.id.progress_bar).visibility)
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.view_error).visibility)
            assertEquals(Garnetix.getStr(R.string.error_loading), activity.findViewById<TextView>(R.id.tv_message).text.toString())
        }
    }

    /** Back at the first step asks first; yes leaves. */
    @Test
    fun leavingMidwayAsksFirst() {
        rule.signIn()
        val activity = launch(1, services = listOf(1))
        // Back at the first step does not leave at once; it shows EntryAttentionDialog.
        activity.onBackPressed()
        idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("EntryAttentionDialog") as DialogFragment
        (dialog.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Confirming the dialog finishes the activity.
        assertTrue(activity.isFinishing)
    }
}
