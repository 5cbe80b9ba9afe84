/*
 * Shows one MultiEntryTimeView page per JournalDay. When a page is created it gets the date, card
 * position, discount id, diff-time flag and listener, is added to the container, and then requests
 * free times through viewModel.executeQuery. A response with isError false passes the first
 * result's time to parseDates, and failures go to viewModel.onError. Because getItemPosition
 * returns POSITION_NONE, setData makes the pager drop and rebuild every page, which sends the
 * requests again.
 */
package ru.garnetix.adapter.multientry

import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter

import ru.garnetix.listener.TimeChooseListener
import ru.garnetix.migration.common.BlankViewModel
import ru.garnetix.migration.entity.Entry
import ru.garnetix.migration.entity.JournalDay
import ru.garnetix.migration.entity.retrofit.request.ServiceTimeRequest
import ru.garnetix.util.DateUtil
import ru.garnetix.view.time.MultiEntryTimeView

/**
 * One page per day: the times at which all the given entries, each with its worker, can start.
 * A picked time goes to the listener with the card position given to setData.
 */
class ViewTimePagerAdapter(private val companyId: Int, private val viewModel: BlankViewModel) : PagerAdapter() {

    /**
     * This flag, discountId and the listener are read only when a page is built, so a change
     * reaches existing pages only after they are rebuilt.
     */
    var isDiffTime = false
    private var discountId = 0
    private var listener: TimeChooseListener? = null
    private var days = ArrayList<JournalDay>()
    private var entries = ArrayList<Entry>()
    private var position = 0

    fun setDiscountId(discountId: Int) {
        this.discountId = discountId
    }

    fun setTimeChooseListener(listener: TimeChooseListener) {
        this.listener = listener
    }

    fun setData(days: ArrayList<JournalDay>, entries: ArrayList<Entry>, position: Int) {
        this.days = days
        this.entries = entries
        this.position = position
        notifyDataSetChanged()
    }

    override fun getCount() = days.size

    /**
     * The page view itself is the key object returned by instantiateItem.
     */
    override fun isViewFromObject(view: View, `object`: Any) = view === `object`

    override fun getItemPosition(`object`: Any) = POSITION_NONE

    override fun instantiateItem(container: ViewGroup, page: Int): Any {
        val view = MultiEntryTimeView(container.context)
        val date = DateUtil.createDate(days[page].cal.timeInMillis)
        view.date = date
        view.entryPosition = position
        view.discountId = discountId
        view.setDiffTime(isDiffTime)
        listener?.let { view.setTimeChooseListener(it) }
        container.addView(view)
        // With no entries, the worker id sent is 0.
        viewModel.executeQuery(
            viewModel.repository.apiGetServiceTime(ServiceTimeRequest(entries, date, entries.firstOrNull()?.workerId ?: 0, companyId, discountId)),
            { response -> if (!response.isError) view.parseDates(response.data.firstOrNull()?.time) },
            { viewModel.onError(it) }
        )
        return view
    }

    override fun destroyItem(container: ViewGroup, page: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
