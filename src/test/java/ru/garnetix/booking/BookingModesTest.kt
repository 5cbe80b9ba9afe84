/*
 * Robolectric tests of EntryActivity's multi-service flows against the test server: picking
 * workers for two services, booking them at one shared time or at separate times, errors and
 * folding on the separate-times screen, prepayment through a WebView, and moving an existing
 * entry. Each scenario signs in, launches the activity, then drives the fragments by clicking
 * views and calling onMenuItemClick with a fake Next item. The looper is idled after each action
 * so that server answers arrive before anything is asserted. Holds are checked against the
 * server's record list as well as against the screen.
 */
package ru.garnetix.booking

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.activity.EntryActivity
import ru.garnetix.adapter.AvailableWorkersAdapter
import ru.garnetix.fragment.multientry.DiffTimeSliderFragment
import ru.garnetix.fragment.multientry.MultipleWorkerFragment
import ru.garnetix.fragment.multientry.OneTimeSliderFragment
import ru.garnetix.fragment.multientry.ScheduleSliderFragment
import ru.garnetix.fragment.multientry.TimeTypeFragment
import ru.garnetix.fragment.multientry.prepayment.PaymentFragment
import ru.garnetix.fragment.multientry.summary.SuperEntrySummary
import ru.garnetix.migration.entity.Entry
import ru.garnetix.migration.entity.Service
import ru.garnetix.migration.entity.retrofit.response.ServiceTimeResponse
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Several services at one and at different times, prepayment, move. */
@RunWith(RobolectricTestRunner::class)
class BookingModesTest : BookingTestBase() {

    /**
     * A menu item carrying only R.id.next; the tests pass it straight to each step's
     * onMenuItemClick instead of going through a toolbar.
     */
    private val next = RoboMenuItem(R.id.next)

    /**
     * Precondition: the current step is MultipleWorkerFragment. Next is first pressed with nothing
     * chosen to check the refusal toast, and then only the first service row needs a pick.
     */
    private fun chooseWorkers(activity: EntryActivity) {
        val step = wrapper(activity).current as MultipleWorkerFragment
        // The worker rows are read from views, so the activity is laid out before they are looked
        // up.
        layout(activity)
        step.onMenuItemClick(next)
        assertEquals(Garnetix.getStr(R.string.workers_is_not_checked), ShadowToast.getTextOfLatestToast())
        // Haircut: Olga or Irina; manicure: only Irina, chosen at once.
        val rows = step.requireView().findViewById<ViewGroup>(R.id.services_list)
        // Row 0 is the first service and child 0 its first worker button.
        val olga = (rows.getChildAt(0).findViewById<LinearLayout>(R.id.workers_container)).getChildAt(0)
        olga.performClick()
        idle()
        step.onMenuItemClick(next)
        idle()
    }

    @Test
    fun severalServicesAtOneTime() {
        rule.signIn()
        // Company 1 with services 1 and 3 opens the worker step, because no worker is fixed.
        val activity = launch(1, services = listOf(1, 3))
        chooseWorkers(activity)
        val type = wrapper(activity).current as TimeTypeFragment
        layout(activity)
        // The time choice lives in a child fragment of TimeTypeFragment, placed in R.id.container.
        val oneTime = type.childFragmentManager.findFragmentById(R.id.container) as OneTimeSliderFragment
        // Next without a time must be refused with the time_not_checked toast.
        oneTime.onMenuItemClick(next)
        assertEquals(Garnetix.getStr(R.string.time_not_checked), ShadowToast.getTextOfLatestToast())

        timeButtons(oneTime.requireView()).first().performClick()
        idle()
        // One time for both services yields two holds, one per worker (ids 1 and 2), both starting
        // at the same moment.
        val holds = records()
        assertEquals(listOf(1, 2), holds.map { it.get("workerId").asInt })
        assertEquals(holds[0].get("timeBegin"), holds[1].get("timeBegin"))
        oneTime.onMenuItemClick(next)
        idle()
        assertTrue(wrapper(activity).current is SuperEntrySummary)
    }

    /** Signs in, chooses the workers of two services and opens the different-times screen. */
    private fun differentTimes(): Pair<EntryActivity, DiffTimeSliderFragment> {
        rule.signIn()
        val activity = launch(1, services = listOf(1, 3))
        chooseWorkers(activity)
        val type = wrapper(activity).current as TimeTypeFragment
        layout(activity)
        // Switching to different times replaces the child fragment, so the view is laid out again
        // before the new slider is fetched.
        type.requireView().findViewById<View>(R.id.different_time_button).performClick()
        idle()
        layout(activity)
        return activity to type.childFragmentManager.findFragmentById(R.id.container) as DiffTimeSliderFragment
    }

    @Test
    fun severalServicesAtDifferentTimes() {
        val (activity, diff) = differentTimes()
        timeButtons(diff.requireView()).first().performClick()
        idle()
        layout(activity)
        // One card has a time and the other does not, so Next is still refused.
        diff.onMenuItemClick(next)
        assertEquals(Garnetix.getStr(R.string.time_not_checked), ShadowToast.getTextOfLatestToast())
        // The first card folds after its pick, so the first buttons now are the second card's.
        timeButtons(diff.requireView()).last().performClick()
        idle()
        // Each service got its own hold: worker 1 for the haircut and worker 2 for the manicure.
        assertEquals(listOf(1, 2), records().map { it.get("workerId").asInt })
        diff.onMenuItemClick(next)
        idle()
        assertTrue(wrapper(activity).current is SuperEntrySummary)
        // Each row shows its hold's time and the service as its chosen worker offers it.
        assertEquals(records().zip(listOf("Haircut 1500", "Manicure 1000")).map { (r, s) -> "${shown(r)} $s" }, summaryRows(activity))
    }

    /** At different times a failed hold or edit leaves no progress over its error, a hold without ids stays unheld, and a held card opens again. */
    @Test
    fun differentTimesFailuresAndFolding() {
        val (activity, diff) = differentTimes()
        // Lays out first so the view holder at position i exists; the !! fails the test if that
        // card is not on screen.
        fun card(i: Int): View {
            layout(activity)
            return diff.requireView().findViewById<RecyclerView>(R.id.times_list).findViewHolderForAdapterPosition(i)!!.itemView
        }
        // True while any showing dialog has a ProgressBar anywhere in its view tree.
        fun progressShown() = ShadowDialog.getShownDialogs().any { it.isShowing && allViews(it.window!!.decorView).any { v -> v is ProgressBar } }
        // True only when an ErrorDialog fragment exists and its dialog is showing.
        fun failed(): Boolean = diff.childFragmentManager.findFragmentByTag("ErrorDialog").let { it is DialogFragment && it.dialog!!.isShowing }

        // The next reservation call gets the "broken" answer and fails.
        answerOnce("record/reservation", "broken")
        timeButtons(card(0)).first().performClick()
        idle()
        assertTrue(failed() && !progressShown())
        (diff.childFragmentManager.findFragmentByTag("ErrorDialog") as DialogFragment).dismiss()
        // The first error is dismissed before going on, so the later failed() check can pass only
        // on a fresh ErrorDialog.
        idle()

        // With no ids the card still takes the time and folds, its entry unheld.
        answerOnce("record/reservation", JsonParser.parseString("{\"record\": []}"))
        timeButtons(card(0)).first().performClick()
        idle()
        // The empty record list leaves entry 0 with id 0, yet the card folds and offers
        // change_time.
        assertEquals(0L, wrapper(activity).entries[0].id)
        assertEquals(Garnetix.getStr(R.string.change_time), card(0).findViewById<TextView>(R.id.visibility_button).text.toString())

        // The second card's hold succeeds normally and gives its entry a server id.
        timeButtons(card(1)).first().performClick()
        idle()
        assertTrue(wrapper(activity).entries[1].id != 0L)
        val toggle = card(1).findViewById<TextView>(R.id.visibility_button)
        assertEquals(Garnetix.getStr(R.string.change_time), toggle.text.toString())
        // Tapping the toggle of a folded, held card opens it again, and its label becomes
        // collapse.
        toggle.performClick()
        idle()
        assertEquals(Garnetix.getStr(R.string.collapse), card(1).findViewById<TextView>(R.id.visibility_button).text.toString())
        // Because card 1 already holds a time, picking another calls record/edit instead of
        // record/reservation, and that call is made to fail.
        answerOnce("record/edit", "broken")
        timeButtons(card(1)).last().performClick()
        idle()
        assertTrue(failed() && !progressShown())
    }

    @Test
    fun prepaymentReportsTheUnpaidResult() {
        rule.signIn()
        // Company 2 with worker 3 fixed and service 4 goes straight to the times, and the first
        // pick leads to the summary.
        val activity = launch(2, workerId = 3, services = listOf(4))
        layout(activity)
        timeButtons(wrapper(activity).current!!.requireView()).first().performClick()
        idle()
        val summary = wrapper(activity).current as SuperEntrySummary
        val view = summary.requireView()
        // With prepayment the record button is hidden and the payment conditions button is shown
        // in its place.
        assertEquals(View.GONE, view.findViewById<View>(R.id.record_button).visibility)
        assertEquals(Garnetix.getStr(R.string.title_payment_button), view.findViewById<TextView>(R.id.btnConditions).text.toString())
        // The conditions must be accepted before btnPayment goes on to payment.
        view.findViewById<CompoundButton>(R.id.cbAccept).isChecked = true
        view.findViewById<View>(R.id.btnPayment).performClick()
        idle()

        // PaymentFragment's root view is the WebView itself.
        val payment = activity.findFragmentByClass(PaymentFragment::class.java) as PaymentFragment
        val web = payment.requireView() as WebView
        val page = shadowOf(web).lastLoadedUrl
        // The page URL carries the hold's record id, with the brackets either percent-encoded or
        // literal.
        assertTrue(page.contains("records%5B0%5D=${records().single().get("id").asLong}") || page.contains("records[0]="))
        // Robolectric's WebView only records the URL, so the page is fetched with OkHttp to read
        // the JSON the server returns.
        val body = OkHttpClient().newCall(Request.Builder().url(page).build()).execute().body!!.string()
        val data = JsonParser.parseString(body).asJsonObject.getAsJsonObject("data")
        assertEquals("unpaid", data.get("status").asString)
        // Handing the answer's next URL to the WebViewClient acts as if the page had navigated
        // there.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, data.get("next").asString)
        idle()

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(Garnetix.getStr(R.string.entry_prepayment_failed),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // An unpaid result keeps the record as a hold and leaves the activity open.
        assertEquals("hold", records().single().get("status").asString)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun movingAnEntryGivesItTheNewTime() {
        rule.signIn()
        // Tomorrow's date in the yyyy-MM-dd form that the records use.
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }.time)
        // Adds booked record 70 for user 1 with worker 1 from 10:00 to 11:00 tomorrow, for the
        // move to act on.
        rule.server.list("records").add(JsonParser.parseString(
            """{"id": 70, "user": 1, "company": 1, "workerId": 1, "services": [], "status": "booked",
                "timeBegin": "$day 10:00", "timeEnd": "$day 11:00"}"""
        ))
        // MOVE_MODE with entryId 70 opens the schedule of available workers for that entry.
        val activity = launch(1, EntryActivity.MOVE_MODE, workerId = 1, services = listOf(1), entryId = 70)
        val schedule = wrapper(activity).current as ScheduleSliderFragment
        layout(activity)
        // Any free worker may take it: Irina's row offers her times.
        // The page is short: its list is laid out at full height so that every worker's row exists.
        allViews(schedule.requireView()).filterIsInstance<RecyclerView>().filter { it.adapter is AvailableWorkersAdapter }.forEach {
            // Measured at 1080 by 4000 px so the list lays out every worker row, not only the ones
            // that fit the short page.
            it.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            it.layout(0, 0, 1080, 4000)
        }
        val irina = allViews(schedule.requireView()).filterIsInstance<TextView>()
            .first { it.id == R.id.tvWorkerName && it.text.toString() == "Irina" }
        // Two parents up from the name view is the worker's row, which holds that worker's time
        // buttons.
        val time = timeButtons(irina.parent.parent as View).first()
        time.performClick()
        idle()
        // The picked time asks for confirmation in a MoveDialog, and its positive button goes
        // ahead.
        val move = schedule.childFragmentManager.findFragmentByTag("MoveDialog") as DialogFragment
        (move.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        // The move summary shows the new hold's time and Irina's own price and length.
        assertEquals(listOf("${shown(records().last())} Haircut 1200"), summaryRows(activity))
        val summary = wrapper(activity).current as SuperEntrySummary
        val button = summary.requireView().findViewById<TextView>(R.id.record_button)
        assertEquals(Garnetix.getStr(R.string.move), button.text.toString())
        button.performClick()
        idle()
        // After the move there is one record left: entry 70 itself, now with worker 2 and the
        // picked time.
        val moved = records().single()
        assertEquals(70, moved.get("id").asInt)
        assertEquals(2, moved.get("workerId").asInt)
        assertTrue(moved.get("timeBegin").asString.endsWith(time.text.toString()))
        // The activity finishes with RESULT_OK and returns the moved entry.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The moved entry comes back whole, as booking/view gives it.
        val entry = shadowOf(activity).resultIntent.getParcelableExtra<Entry>("entry")!!
        assertEquals(listOf(70L, "Garnet Beauty", "Haircut", "Irina", 1200.0, "RUB"),
            listOf(entry.id, entry.company?.name, entry.serviceName, entry.workerName, entry.services.single().cost, entry.currency?.abbr))
    }

    /** A worker's row without service info shows no price of the row bound before, and its times still book. */
    @Test
    fun aWorkerRowWithoutServiceInfo() {
        // picked starts as a non-null sentinel, so the final null check proves the callback really
        // ran with a null service.
        var picked: Service? = Service(id = -1)
        val adapter = AvailableWorkersAdapter { _, _, _, service -> picked = service }
        // A date has to be set; setting it before a time is tapped mirrors the screen.
        adapter.setCheckedDate("2030-03-04")
        val list = RecyclerView(RuntimeEnvironment.getApplication())
        list.layoutManager = LinearLayoutManager(list.context)
        list.adapter = adapter
        // Replaces the adapter's data with one row for Olga at 10:00 and lays out the list, so
        // that row is bound and returned as child 0.
        fun show(service: Service?): View {
            adapter.setWorkerTimes(arrayListOf(ServiceTimeResponse.WorkerTime(ServiceTimeResponse.EmployeeInfo(1, "Olga"), service, arrayListOf("10:00"))))
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            return list.getChildAt(0)
        }
        // A row with service info shows its price, 1500.
        assertEquals("1500", show(Service(id = 1, price = "1500", time = 60)).findViewById<TextView>(R.id.service_cost).text.toString())
        // The second call binds the same single row with no service, so empty texts show that the
        // earlier price and length were cleared.
        val row = show(null)
        assertEquals("", row.findViewById<TextView>(R.id.service_cost).text.toString())
        assertEquals("", row.findViewById<TextView>(R.id.service_time).text.toString())
        // The row's only time button still reports a choice, with a null service.
        timeButtons(row).single().performClick()
        assertEquals(null, picked)
    }

    /**
     * Collects v and its whole subtree in pre-order, with v itself first.
     */
    private fun allViews(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { allViews(v.getChildAt(it)) } else emptyList()
}
