/*
 * Feeds a RecyclerView that shows one card per entry of a MultiEntry, followed by a trailing "add"
 * row, so a time can be picked for each entry separately. The adapter keeps the model, one
 * expanded flag per entry, the workers and the warnings. setModel rebuilds the flags and must run
 * before layout, because getItemCount dereferences the model. On render, each EntryHolder fills
 * its labels and worker view, then asks the view model for the available dates of its single
 * entry. The response fills parallel day lists that drive a tab bar, a ViewPager of times and a
 * calendar dialog, while add and delete clicks go to the TimeChooseListener by adapter position.
 */
package ru.garnetix.adapter.multientry

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import io.reactivex.functions.Consumer

import java.util.ArrayList
import java.util.Calendar

import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.dialog.CalendarDialog
import ru.garnetix.listener.SelectDateListener
import ru.garnetix.listener.SimpleItemClickListener
import ru.garnetix.listener.TimeChooseListener
import ru.garnetix.migration.common.BaseViewHolder
import ru.garnetix.migration.common.BlankViewModel
import ru.garnetix.migration.entity.Entry
import ru.garnetix.migration.entity.JournalDay
import ru.garnetix.migration.entity.MultiEntry
import ru.garnetix.migration.entity.OverviewDay
import ru.garnetix.migration.entity.Warning
import ru.garnetix.migration.entity.Worker
import ru.garnetix.migration.entity.retrofit.request.DatesRequest
import ru.garnetix.migration.entity.retrofit.response.DatesResponse
import ru.garnetix.util.DateUtil
import ru.garnetix.view.JournalTabBar

class DiffTimeAdapter(val listener: TimeChooseListener, val fragmentManager: FragmentManager, val viewModel: BlankViewModel) : RecyclerView.Adapter<BaseViewHolder>() {

    /**
     * Merged by setWarnings and passed unchanged to every EntryWorkerView.
     */
    private var warnings = ArrayList<Warning>()
    /**
     * One flag per entry, indexed by adapter position; true means the time section is expanded, so
     * the list must hold allSize() items before any entry row is rendered.
     */
    private var visibilities = ArrayList<Boolean>()
    /**
     * Day string of the start of the entry whose dates response arrived last; it is shared by all
     * holders and used to preselect a tab.
     */
    private var date: String? = null
    private var model: MultiEntry? = null

    private var workers: ArrayList<Worker> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val holder: BaseViewHolder
        // getItemViewType returns layout ids, so the view type is inflated directly.
        if (viewType == R.layout.list_item_add_new_entry) {
            val view = inflater.inflate(viewType, parent, false)
            holder = AddEntryHolder(view)
        } else {
            val view = inflater.inflate(viewType, parent, false)
            holder = EntryHolder(view)
        }
        return holder
    }

    /**
     * The position equal to allSize() is the add row, so with 3 entries positions 0–2 are entry
     * cards and 3 is the add row; with no model every row is an entry card.
     */
    override fun getItemViewType(position: Int): Int {
        model?.let {
            if (position == it.allSize()) {
                return R.layout.list_item_add_new_entry
            }
        }
        return R.layout.list_item_super_time
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        model?.let {
            // The add row has nothing to bind.
            if (position == it.allSize()) return
        }
        holder.render(position)
    }

    override fun getItemCount(): Int {
        // One extra row for the add button; this throws while the model is still null.
        return model!!.allSize() + 1
    }

    /**
     * Only rebuilds the flags; the caller is responsible for notifying the adapter.
     */
    fun setModel(model: MultiEntry?) {
        this.model = model
        createVisibilityArray()
    }

    fun setWorkers(workers: ArrayList<Worker>) {
        this.workers = workers
    }

    /**
     * Resets every flag to its default, then collapses one row; position must be below allSize()
     * or the list write throws.
     */
    fun buildVisibilityArray(position: Int) {
        createVisibilityArray()
        visibilities[position] = false
    }

    fun setDate(date: String?) {
        this.date = date
    }

    inner class EntryHolder(private val containerView: View) : BaseViewHolder(containerView), SimpleItemClickListener {

        /**
         * The company id is read once, when the holder is built.
         */
        private val timeAdapter: ViewTimePagerAdapter = ViewTimePagerAdapter(model?.companyId ?: 0, viewModel)
        private val tabBar: JournalTabBar
        private val adapter: OverviewTabBarAdapter
        private val pager: ViewPager
        /**
         * days and dates are parallel: the same index describes the same day, and selectedPosition
         * indexes both.
         */
        private var days = ArrayList<JournalDay>()
        private var dates = ArrayList<String>()
        private var selectedPosition = 0

        init {
            timeAdapter.isDiffTime = true
            timeAdapter.setDiscountId(
                model?.discountId ?: 0
            )
            tabBar = itemView.findViewById(R.id.header)
            pager = itemView.findViewById(net.garnetix.promnem.R.id.schedule_pager)
            timeAdapter.setTimeChooseListener(listener)
            // Keeps the tab bar scrolled and selected in step with pager swipes.
            pager.addOnPageChangeListener(InternalViewPagerListener())
            pager.adapter = timeAdapter
            adapter = OverviewTabBarAdapter(this)
            tabBar.setAdapter(adapter)
            itemView.findViewById<View>(R.id.calendar_button).setOnClickListener { setupDialogFragment() }
            // Flips this row's flag and redraws every row, which reruns render, and therefore
            // queryDates, for each bound card.
            containerView.findViewById<TextView>(R.id.visibility_button).setOnClickListener {
                visibilities[bindingAdapterPosition] = !visibilities[bindingAdapterPosition]
                notifyDataSetChanged()
            }
            containerView.findViewById<TextView>(R.id.delete_button).setOnClickListener {
                listener.onDeleteClicked(bindingAdapterPosition)
            }
        }

        fun queryDates() {
            val list = ArrayList<Entry>()
            // Only this row's entry is sent, so the response describes just this card.
            list.add(model?.getEntryAt(bindingAdapterPosition)!!)
            viewModel.executeQuery(
                viewModel.repository.apiGetDates(
                    DatesRequest(
                        list,
                        model?.companyId ?: 0,
                        model?.discountId ?: 0
                    )
                ),
                Consumer { response ->
                    if (response.isError) {
                        containerView.findViewById<TextView>(R.id.empty_message).setVisibility(
                            View.VISIBLE
                        )
                        containerView.findViewById<TextView>(R.id.empty_message).text =
                            response.error.message
                        containerView.findViewById<View>(R.id.time_content).setVisibility(View.GONE)
                        viewModel.hideProgressBar()
                        return@Consumer
                    }
                    // The lists are replaced before the position check, so a response that arrives
                    // after the holder was unbound leaves them empty and isInit false.
                    days = ArrayList()
                    dates = ArrayList()
                    val entryAt = model?.getEntryAt(bindingAdapterPosition)
                    if (bindingAdapterPosition == RecyclerView.NO_POSITION) {
                        return@Consumer
                    }
                    if (entryAt == null) {
                        return@Consumer
                    }
                    // Setting date from the entry's start lets readDatesWithTimeOfDay find the
                    // matching day and preselect it.
                    date = DateUtil.createDate(
                        entryAt.millisStart
                    )
                    readDatesWithTimeOfDay(response.data)
                    setupVisibility(response.data, list)
                },
                Consumer { throwable ->
                    val error = viewModel.getApiError(throwable)
                    if (error.isError) {
                        containerView.findViewById<TextView>(R.id.empty_message).setVisibility(
                            View.VISIBLE
                        )
                        containerView.findViewById<TextView>(R.id.empty_message).text =
                            error.message
                        containerView.findViewById<View>(R.id.time_content).setVisibility(View.GONE)
                    }
                })
        }

        /**
         * True once a successful response has filled days; render uses it to show cached data
         * before the new query returns.
         */
        val isInit: Boolean
            get() = !days.isEmpty()

        private fun setupVisibility(responseDates: List<DatesResponse.Date>, oneEntry: ArrayList<Entry>) {
            // The pager is only filled for expanded rows; an empty response shows the empty
            // message instead of the time content.
            if (visibilities[bindingAdapterPosition]) {
                containerView.findViewById<TextView>(R.id.empty_message).setVisibility(
                    if (responseDates.isEmpty()) View.VISIBLE else View.GONE
                )
                containerView.findViewById<View>(R.id.time_content).setVisibility(
                    if (responseDates.isEmpty()) View.GONE else View.VISIBLE
                )
                setupHolder(oneEntry)
            }
        }

        /**
         * Example: response days [A, B, C] with date equal to B gives selectedPosition 1; if no
         * day matches, selectedPosition keeps its previous value, 0 at first.
         */
        private fun readDatesWithTimeOfDay(responseDates: List<DatesResponse.Date>) {
            for (i in responseDates.indices) {
                val responseDate = responseDates[i]
                val calendar = Calendar.getInstance()
                if (date != null && responseDate.day == date) {
                    selectedPosition = i
                }
                dates.add(responseDate.day)
                calendar.timeInMillis = DateUtil.getMillis(responseDate.day)
                days.add(OverviewDay(calendar, responseDate.dayTime))
            }
        }

        /**
         * Pushes the same day list to the tabs and the pager, then jumps to the preselected day.
         */
        fun setupHolder(oneEntry: ArrayList<Entry>) {
            adapter.setTabDays(days)
            timeAdapter.setData(days, oneEntry, bindingAdapterPosition)
            pager.currentItem = selectedPosition
            itemView.findViewById<View>(R.id.super_layout).visibility = View.VISIBLE
        }

        override fun render(pos: Int) {
            // The delete button is hidden for the first card and when there is only one entry, and
            // the collapse toggle is hidden while the entry has no start time.
            val oneEntry = model?.getEntryAt(pos)
            containerView.findViewById<EntryWorkerView>(R.id.workers_view).setData(oneEntry!!, workers, warnings)
            containerView.findViewById<TextView>(R.id.visit_label).text =
                Garnetix.getStr(R.string.visit_with_colon, (pos + 1).toString())
            val list = ArrayList<Entry>()
            list.add(oneEntry)
            containerView.findViewById<TextView>(R.id.delete_button).setVisibility(
                if (model?.entries?.size == 1 || pos == 0) View.GONE else View.VISIBLE
            )
            containerView.findViewById<TextView>(R.id.visibility_button).setText(
                if (visibilities[pos]) R.string.collapse else R.string.change_time
            )
            containerView.findViewById<TextView>(R.id.visibility_button).setVisibility(
                if (oneEntry.millisStart == 0L) View.GONE else View.VISIBLE
            )
            containerView.findViewById<View>(R.id.time_content).setVisibility(
                if (visibilities[pos]) View.VISIBLE else View.GONE
            )
            // Shows the previous response at once; the query below replaces it when the new data
            // arrives.
            if (isInit) {
                setupHolder(list)
            }
            queryDates()
        }

        override fun onItemClick(view: View, position: Int) {
            selectedPosition = position
            // A tab tap moves the pager without animation, and the page listener then updates the
            // tab selection.
            pager.setCurrentItem(position, false)
        }

        private inner class InternalViewPagerListener : ViewPager.OnPageChangeListener {

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                tabBar.scrollToTab(position, positionOffset)
            }

            override fun onPageSelected(position: Int) {
                tabBar.setSelectedPosition(position)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        }

        private fun setupDialogFragment() {
            val dialog = CalendarDialog()
            val args = Bundle()
            dialog.setDateSelectedListener(createDateListener())
            // The dialog receives the available day strings under the "date" key.
            args.putStringArrayList("date", dates)
            dialog.arguments = args
            dialog.show(fragmentManager, "CalendarDialog")
        }

        private fun createDateListener(): SelectDateListener {
            // Maps the picked date to its index in dates; a date that is not in the list gives
            // index -1.
            return SelectDateListener { selectedDate -> pager.setCurrentItem(dates.indexOf(DateUtil.createDate(selectedDate))) }
        }


    }

    /**
     * Entries whose millisStart is 0 start expanded and the others start collapsed; for example,
     * starts [0, 5000] give [true, false].
     */
    fun createVisibilityArray() {
        visibilities.clear()
        for (i in 0 until model!!.allSize()) {
            val entry = model!!.getEntryAt(i)
            visibilities.add(entry!!.millisStart == 0L)
        }
    }

    /**
     * Clicking the add row passes its position, which equals allSize().
     */
    inner class AddEntryHolder(private val containerView: View) : BaseViewHolder(containerView) {

        init {
            itemView.setOnClickListener {
                listener.onAddClicked(bindingAdapterPosition)
            }
        }

        override fun render(pos: Int) {}
    }

    /**
     * A null argument is ignored. When the current list is empty, the caller's list object itself
     * is adopted; otherwise only warnings with a new id are appended, so existing ids {1, 2} plus
     * incoming ids {2, 3} add only 3.
     */
    fun setWarnings(warnings: ArrayList<Warning>?) {
        if (warnings == null) return
        if (this.warnings.isEmpty()) {
            this.warnings = warnings
        } else {
            for (w in warnings) {
                // add only warnings whose id is not present yet
                if (this.warnings.none { it.id == w.id }) {
                    this.warnings.add(w)
                }
            }
        }
    }


}
