/*
 * Supplies the shared steps for booking tests against the test server held by rule. Each test
 * starts with launch, which builds the intent, runs the activity lifecycle and drains the main
 * looper. It then finds the wrapper fragment and reads buttons, rows and stored records. Rows
 * inside a RecyclerView exist only after layout, so summaryRows calls it and clickRow needs it to
 * have run. answerOnce reorders the server's route list so that a one-shot reply is matched before
 * the normal handler.
 */
package ru.garnetix.booking

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.garnetix.R
import ru.garnetix.ServerRule
import ru.garnetix.activity.EntryActivity
import ru.garnetix.fragment.wrapper.CreateEntryWrapper
import ru.garnetix.migration.entity.Company
import ru.garnetix.migration.entity.Service
import ru.garnetix.server.GarnetixServer
import ru.garnetix.util.DateUtil
import ru.garnetix.view.time.MultiEntryTimeView

/** Starts EntryActivity as the app's pages do, against the server replacement. */
abstract class BookingTestBase {

    @get:Rule
    val rule = ServerRule()

    /**
     * Runs every task queued on the paused main looper, so posted work and callbacks delivered
     * there finish before the next assertion.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun company(id: Int) = Company(id, "Salon $id").apply { titles = Company.Titles(services = "Services", resources = "Specialists") }

    fun launch(companyId: Int, mode: Int = 0, workerId: Int = 0, services: List<Int> = emptyList(), entryId: Long = 0): EntryActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), EntryActivity::class.java)
            .putExtra("beauty_shop", company(companyId))
            .putExtra("create_mode", mode)
            .putExtra("master_id", workerId)
            .putExtra("entry_id", entryId)
        // The services extra is written only for a non-empty list, so a screen launched without
        // services sees no such extra at all.
        if (services.isNotEmpty()) intent.putParcelableArrayListExtra("services", ArrayList(services.map { Service(id = it) }))
        val activity = Robolectric.buildActivity(EntryActivity::class.java, intent).setup().get()
        // setup() has already run create, start and resume; idle then lets the work those steps
        // posted run too.
        idle()
        return activity
    }

    fun wrapper(activity: EntryActivity) = activity.findFragmentByTag("CreateEntryWrapper") as CreateEntryWrapper

    /** The free-time buttons on screen, in order. */
    fun timeButtons(root: View): List<TextView> {
        val result = ArrayList<TextView>()
        fun walk(v: View) {
            if (v is MultiEntryTimeView) {
                // Each child of a MultiEntryTimeView is taken as a row whose children are all
                // buttons. The walk goes no deeper than that, and a child of another type makes
                // the cast throw.
                for (i in 0 until v.childCount) (v.getChildAt(i) as ViewGroup).let { row ->
                    for (j in 0 until row.childCount) result.add(row.getChildAt(j) as TextView)
                }
            } else if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return result
    }

    /** Lays the screen out again, so lists and pagers create their rows and pages. */
    fun layout(activity: EntryActivity) {
        val root = activity.window.decorView
        // Measure must come before layout. The exact 1080 by 1920 size gives a phone-sized window,
        // and only rows that fit in it get attached.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        idle()
    }

    fun clickRow(list: RecyclerView, position: Int) {
        // The view holder is null for a position that was not laid out, so the !! throws unless
        // layout ran first.
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    fun records() = rule.server.objects("records")

    /** Answers the next POST to [path] with [data] in place of the server's own route. */
    fun answerOnce(path: String, data: Any) {
        @Suppress("UNCHECKED_CAST")
        val routes = GarnetixServer::class.java.getDeclaredField("routes").apply { isAccessible = true }.get(rule.server) as MutableList<Any>
        // once is lateinit because the handler refers to it before the entry has been picked out
        // of the list.
        lateinit var once: Any
        rule.server.route("POST", path) { routes.remove(once); data }
        // The route just added is taken to be the last entry. Moving it to index 0 puts it ahead
        // of the server's own handler for the same path. Its handler removes it on first use, so
        // later POSTs reach the normal route.
        once = routes.removeAt(routes.size - 1)
        routes.add(0, once)
    }

    /** The summary's rows as the user reads them: the time with its length, then the services with their prices. */
    fun summaryRows(activity: EntryActivity): List<String> {
        layout(activity)
        val list = wrapper(activity).current!!.requireView().findViewById<RecyclerView>(R.id.multi_entry_list)
        // Only attached children are read, so rows below the 1920-pixel window are missing. trim
        // drops the joining space when one of the two texts is empty.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .map { "${it.findViewById<TextView>(R.id.date).text} ${it.findViewById<TextView>(R.id.tvServices).text}".trim() }
    }

    /** A record's time as the summary shows it. */
    fun shown(record: JsonObject): String {
        val (begin, end) = listOf("timeBegin", "timeEnd").map { DateUtil.getMillisWithTime(record.get(it).asString) }
        // The length is passed in whole minutes: a record from 10:00 to 11:30 spans 5,400,000 ms,
        // which gives 90.
        return DateUtil.formatDateForEntry(begin, end, ((end - begin) / 60_000).toInt()).toString()
    }
}
