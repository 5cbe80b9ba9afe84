/*
 * Builds one page per date, each a RecyclerView of workers with their times, and fills it by
 * asking the server for that date's service times through the view model. setModel stores the
 * whole query context and rebuilds the pages; every page built or rebuilt sends its own request.
 * Results arrive later and are handed to that page's own workers adapter, while failures go to the
 * view model's onError.
 */
package ru.garnetix.adapter

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter

import ru.garnetix.listener.SingleTimeChooseListener
import ru.garnetix.migration.common.BlankViewModel
import ru.garnetix.migration.entity.Company
import ru.garnetix.migration.entity.Entry
import ru.garnetix.migration.entity.retrofit.request.ServiceTimeRequest

/**
 * One page per date: the workers free that day for the entry's services, each with their times
 * (only workerId when it is not 0).
 */
class WorkerScheduleAdapter(
    private val listener: SingleTimeChooseListener,
    private val viewModel: BlankViewModel
) : PagerAdapter() {

    /**
     * The page list: one page per string, in this order, passed as the request's date.
     */
    private var dates = ArrayList<String>()
    private var entry: Entry? = null
    private var discountId = 0
    private var company: Company? = null
    /**
     * Sent as is in each request; 0 asks for no single worker.
     */
    private var workerId = 0

    /**
     * Replaces all query inputs together and rebuilds the pages, so every visible page asks the
     * server again.
     */
    fun setModel(dates: ArrayList<String>, entry: Entry?, discountId: Int, company: Company?, workerId: Int) {
        this.dates = dates
        this.entry = entry
        this.discountId = discountId
        this.company = company
        this.workerId = workerId
        notifyDataSetChanged()
    }

    override fun getCount() = dates.size

    /**
     * The page's key object is the RecyclerView itself, so the view and the key are the same
     * object.
     */
    override fun isViewFromObject(view: View, `object`: Any) = view === `object`

    /**
     * POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged, so new
     * inputs reach pages already on screen.
     */
    override fun getItemPosition(`object`: Any) = POSITION_NONE

    override fun instantiateItem(container: ViewGroup, page: Int): Any {
        val date = dates[page]
        val workersAdapter = AvailableWorkersAdapter(listener)
        workersAdapter.setCheckedDate(date)
        workersAdapter.setDiscountId(discountId)
        val list = RecyclerView(container.context)
        list.layoutManager = LinearLayoutManager(container.context)
        list.adapter = workersAdapter
        container.addView(list)
        // Without an entry the page stays an empty list and no request is sent; a missing company
        // sends id 0.
        val request = ServiceTimeRequest(arrayListOf(entry ?: return list), date, workerId, company?.id ?: 0, discountId)
        // The reply comes back after the page is returned; an error reply leaves the list empty,
        // and a failed call goes to onError.
        viewModel.executeQuery(
            viewModel.repository.apiGetServiceTime(request),
            { response -> if (!response.isError) workersAdapter.setWorkerTimes(response.data) },
            { viewModel.onError(it) }
        )
        return list
    }

    override fun destroyItem(container: ViewGroup, page: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
