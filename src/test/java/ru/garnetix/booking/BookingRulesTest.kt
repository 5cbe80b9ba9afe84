/*
 * Checks two rules against the test server: a held slot leaves the free times and cannot be held
 * again, and confirming a booking whose hold has vanished sends the user back to the schedule with
 * the entry reset. The first goes through the repository directly; the second drives
 * EntryActivity.
 */
package ru.garnetix.booking

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.garnetix.R
import ru.garnetix.fragment.multientry.ScheduleSliderFragment
import ru.garnetix.fragment.multientry.summary.SuperEntrySummary
import ru.garnetix.migration.data.RepositoryImpl
import ru.garnetix.migration.entity.Entry
import ru.garnetix.migration.entity.Service
import ru.garnetix.migration.entity.retrofit.request.MultiReservationRequest
import ru.garnetix.migration.entity.retrofit.request.ServiceTimeRequest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** The rules the booking rests on: free times are the schedule minus holds; an expired hold sends back. */
@RunWith(RobolectricTestRunner::class)
class BookingRulesTest : BookingTestBase() {

    @Test
    fun aHeldTimeIsNoLongerFree() {
        rule.signIn()
        val repository = RepositoryImpl.getInstance()
        // An entry for worker 1 and service 1, the one-hour haircut the later comments rely on.
        val entry = Entry(workerId = 1, services = arrayListOf(Service(id = 1)))
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }.time)
        // Fetches the free times for this entry on tomorrow's date; single() fails the test if the
        // answer holds anything but one block.
        fun times() = repository.apiGetServiceTime(ServiceTimeRequest(listOf(entry), date, 1, 1, 0)).blockingGet().data.single().time

        val before = times()
        assertTrue("10:00" in before && "10:30" in before && "11:00" in before)
        val held = repository.apiReservationAppointment(MultiReservationRequest(entry, date, "10:00", 1, 0), MultiReservationRequest(1)).blockingGet()
        assertFalse(held.isError)
        // The one-hour haircut from 10:00 takes 10:00 and 10:30 out; 11:00 stays free.
        val after = times()
        // A one-hour hold at 10:00 also removes 09:30, because a one-hour service starting then
        // would run into 10:00.
        assertFalse("10:00" in after || "10:30" in after || "09:30" in after)
        assertTrue("11:00" in after)

        // 10:30 falls inside the held hour, so the server refuses it with code 606.
        val again = repository.apiReservationAppointment(MultiReservationRequest(entry, date, "10:30", 1, 0), MultiReservationRequest(1)).blockingGet()
        assertEquals("606", again.error.code)
    }

    @Test
    fun anExpiredHoldSendsBackToTheTimes() {
        rule.signIn()
        val activity = launch(1, workerId = 1, services = listOf(1))
        layout(activity)
        timeButtons(wrapper(activity).current!!.requireView()).first().performClick()
        idle()
        val summary = wrapper(activity).current as SuperEntrySummary
        // Deleting the hold on the server makes it look expired when the record button is pressed.
        rule.server.list("records").remove(rule.server.list("records")[0])
        summary.requireView().findViewById<TextView>(R.id.record_button).performClick()
        idle()
        assertTrue(wrapper(activity).current is ScheduleSliderFragment)
        // Going back resets the entry: its id returns to 0 and its timeBegin to null.
        assertEquals(0L, wrapper(activity).entries.single().id)
        assertEquals(null, wrapper(activity).entries.single().timeBegin)
    }
}
