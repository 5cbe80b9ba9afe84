/*
 * Looks up the schedule slider's views once, when the binding is built, and exposes them as
 * @JvmField fields that Java callers read directly. inflate builds the root and hands it to bind,
 * and bind wraps an existing root. Each lookup assumes the id exists with the declared type. A
 * missing id or wrong type throws while the binding is being built, not at first use.
 */
package ru.garnetix.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.viewbinding.ViewBinding
import androidx.viewpager.widget.ViewPager

import ru.garnetix.R
import ru.garnetix.view.JournalTabBar

/** Hand-written view binding of res/layout/fragment_schedule_slider.xml, as the compiler generated it. */
class FragmentScheduleSliderBinding private constructor(private val rootView: View) : ViewBinding {

    @JvmField val date: TextView = rootView.findViewById(R.id.date)
    @JvmField val calendarButton: View = rootView.findViewById(R.id.calendar_button)
    @JvmField val moreArea: View = rootView.findViewById(R.id.more_area)
    @JvmField val warning: TextView = rootView.findViewById(R.id.warning)
    @JvmField val cardWarning: View = rootView.findViewById(R.id.cardWarning)
    /**
     * The slider layout, worker area and old-cost area are typed only as View, so callers can
     * change their visibility or listeners but not reach their children through them.
     */
    @JvmField val sliderLayout: View = rootView.findViewById(R.id.slider_layout)
    @JvmField val workerArea: View = rootView.findViewById(R.id.worker_area)
    @JvmField val serviceCost: TextView = rootView.findViewById(R.id.service_cost)
    @JvmField val serviceTime: TextView = rootView.findViewById(R.id.service_time)
    @JvmField val oldCost: TextView = rootView.findViewById(R.id.old_cost)
    @JvmField val oldCostArea: View = rootView.findViewById(R.id.old_cost_area)
    @JvmField val workerIcon: ImageView = rootView.findViewById(R.id.worker_icon)
    @JvmField val tvWorkerName: TextView = rootView.findViewById(R.id.tvWorkerName)
    @JvmField val schedulePager: ViewPager = rootView.findViewById(R.id.schedule_pager)
    /**
     * Typed as JournalTabBar, so the view with this id must be that class or a subclass.
     */
    @JvmField val header: JournalTabBar = rootView.findViewById(R.id.header)

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentScheduleSliderBinding {
            // Passes false so the parent's layout params are used, then attaches only when asked.
            // A null parent attaches nothing.
            val root = inflater.inflate(R.layout.fragment_schedule_slider, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * Accepts any View as root; the lookups all run in the constructor.
         */
        @JvmStatic
        fun bind(root: View) = FragmentScheduleSliderBinding(root)
    }
}
