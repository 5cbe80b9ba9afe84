package ru.garnetix.home

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import ru.garnetix.ServerRule
import ru.garnetix.activity.GarnetixActivity
import ru.garnetix.fragment.wrapper.WrapperFragment
import ru.garnetix.migration.data.RepositoryImpl
import ru.garnetix.migration.entity.City
import ru.garnetix.preferences.Preferences
import java.time.Duration
import androidx.recyclerview.widget.RecyclerView
import ru.garnetix.R

/** Starting the Home tab as the app does, and waiting for what the screen shows. */
object HomeTestKit {

    /** The main screen of a signed-in user in Moscow, with the dashboard loaded. */
    fun launch(rule: ServerRule, cityId: Int = 1): GarnetixActivity = launchController(rule, cityId).get()

    fun launchController(rule: ServerRule, cityId: Int = 1): ActivityController<GarnetixActivity> {
        rule.signIn()
        Preferences.getInstance().isStarted = true
        Preferences.getInstance().checkedCountryCode = "RU"
        RepositoryImpl.getInstance().city = City(cityId, rule.server.find("cities", cityId)?.get("name")?.asString)
        val controller = Robolectric.buildActivity(GarnetixActivity::class.java).setup()
        waitFor { true }
        return controller
    }

    /** Idles the main looper until [condition] holds (work started on other threads included). */
    fun waitFor(condition: () -> Boolean): Boolean {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return true
            Thread.sleep(10)
        }
        return condition()
    }

    /** The screen on top of the Home tab. */
    fun top(activity: GarnetixActivity) =
        (activity.supportFragmentManager.primaryNavigationFragment as WrapperFragment).current

    /** The shown views whose text is [text]. */
    fun findText(root: View, text: String): View? {
        if (root.isShown && root is TextView && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) findText(root.getChildAt(i), text)?.let { return it }
        return null
    }

    fun hasText(activity: GarnetixActivity, text: String) = findText(activity.window.decorView, text) != null

    /** Scrolls the dashboard until [text] shows. */
    fun scrollTo(activity: GarnetixActivity, text: String) {
        val list = activity.findViewById<RecyclerView>(R.id.widgets)
        for (i in 0 until (list.adapter?.itemCount ?: 0)) {
            if (hasText(activity, text)) return
            list.scrollToPosition(i)
            waitFor { true }
        }
    }

    /** Taps the "all" button of the dashboard block titled [title]. */
    fun clickMore(activity: GarnetixActivity, title: String) {
        scrollTo(activity, title)
        val header = findText(activity.window.decorView, title)!!.parent as View
        header.findViewById<View>(R.id.more_button).performClick()
        waitFor { true }
    }

    fun click(activity: GarnetixActivity, text: String) {
        val view = findText(activity.window.decorView, text) ?: error("No \"$text\" on screen")
        var v: View? = view
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        (v ?: view).performClick()
        waitFor { true }
    }
}
