/*
 * Lists one time-picker card per MultiEntry and ends with an extra row that adds an entry. Each
 * card puts the entry's workers and warnings into an EntryWorkerView and requests the entry's
 * available dates through the view model. It then loads those days into a tab bar and a pager that
 * follow each other. Button clicks go to the TimeChooseListener with the holder's current
 * position. setModel must supply the data before cards bind. The warnings and the shared date
 * field are read only during binding or a query.
 */
package ru.garnetix.adapter.multientry

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import io.reactivex.functions.Consumer

import java.util.Calendar

import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.dialog.CalendarDialog
import ru.garnetix.listener.SelectDateListener
import ru.garnetix.listener.SimpleItemClickListener
import ru.garnetix.listener.TimeChooseListener
import ru.garnetix.migration.common.BaseViewHolder
import ru.garnetix.migration.common.BlankViewModel
import ru.garnetix.migration.entity.JournalDay
import ru.garnetix.migration.entity.MultiEntry
import ru.garnetix.migration.entity.OverviewDay
import ru.garnetix.migration.entity.Warning
import ru.garnetix.migration.entity.Worker
import ru.garnetix.migration.entity.retrofit.request.DatesRequest
import ru.garnetix.migration.entity.retrofit.response.DatesResponse
import ru.garnetix.util.DateUtil
import ru.garnetix.view.JournalTabBar
import ru.garnetix.view.time.ResizableViewPager

class OneTimeAdapter(val listener: TimeChooseListener, val fragmentManager: FragmentManager, val viewModel: BlankViewModel) : RecyclerView.Adapter<BaseViewHolder>() {

    /**
     * There is one card per element. getItemCount adds one more row for the add button.
     */
    private var model = ArrayList<MultiEntry>()
    private var workers = ArrayList<Worker>()
    /**
     * Every card's query overwrites this field with that card's own begin day before readDays
     * compares against it.
     */
    private var date: String? = null
    private var warnings: ArrayList<Warning>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // The view type is the layout resource id itself, so it can be inflated directly.
        return if (viewType == R.layout.list_item_add_new_entry) {
            val view: View = inflater.inflate(viewType, parent, false)
            AddEntryHolder(view)
        } else {
            val view: View = inflater.inflate(viewType, parent, false)
            TimePickerHolder(view);
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The row just past the model is the add button. With 2 entries, rows 0 and 1 are cards
        // and row 2 adds an entry.
        return if (position == model.size) R.layout.list_item_add_new_entry else R.layout.list_item_super_time;
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        if (holder is TimePickerHolder)
            holder.render(position)
    }

    override fun getItemCount(): Int {
        return model.size + 1
    }

    inner class TimePickerHolder(private val containerView: View) :
        BaseViewHolder(containerView),
        SimpleItemClickListener {

        /**
         * Company and discount come from model[0] even when the holder later binds another
         * position. A card holder is created only for a position below model.size, so model[0]
         * exists here.
         */
        private val timeAdapter = ViewTimePagerAdapter(model[0].companyId, viewModel)
        private val calendarButton = itemView.findViewById<ImageView>(R.id.calendar_button)
        private val tabBar = itemView.findViewById<JournalTabBar>(R.id.header)
        private val pager = itemView.findViewById<ResizableViewPager>(net.garnetix.promnem.R.id.schedule_pager)
        private var days = ArrayList<JournalDay>()
        private var dates = ArrayList<String>()
        /**
         * This is the index in dates of the day that matches the entry's begin day. It keeps its
         * old value when no day matches.
         */
        private var selectedPosition = 0
        private val adapter: OverviewTabBarAdapter

        init {
            timeAdapter.setTimeChooseListener(listener)
            timeAdapter.setDiscountId(model[0].discountId)
            pager.addOnPageChangeListener(InternalViewPagerListener())
            pager.adapter = timeAdapter
            adapter = OverviewTabBarAdapter(this)
            tabBar.adapter = adapter
            containerView.findViewById<TextView>(R.id.visibility_button).setOnClickListener {
                // The position is read at click time, so it reflects the holder's current place in
                // the list.
                listener.onHeaderClicked(bindingAdapterPosition)
            }
            calendarButton.setOnClickListener {
                setupDialogFragment()
            }
            containerView.findViewById<TextView>(R.id.delete_button).setOnClickListener {
                listener.onDeleteClicked(bindingAdapterPosition)
            }
        }

        override fun render(pos: Int) {
            val entry: MultiEntry = model[pos]
            containerView.findViewById<EntryWorkerView>(R.id.workers_view).setData(entry, workers, warnings)
            containerView.findViewById<TextView>(R.id.visit_label).text = Garnetix.getStr(R.string.visit_with_colon, (pos + 1).toString())
            // Delete is hidden for the first visit and whenever only one visit exists. With 3
            // entries, position 0 hides it and positions 1 and 2 show it.
            containerView.findViewById<TextView>(R.id.delete_button).visibility =
                if (model.size != 1 && pos != 0) View.VISIBLE else View.GONE
            containerView.findViewById<TextView>(R.id.visibility_button).setText(if (entry.isVisible) R.string.collapse else R.string.change_time)
            containerView.findViewById<TextView>(R.id.visibility_button).visibility =
                if (entry.timeBegin == 0L) View.GONE else View.VISIBLE
            containerView.findViewById<View>(R.id.time_content).visibility =
                if (entry.isVisible) View.VISIBLE else View.GONE
            // If an earlier query already loaded days, the tabs and pager refill at once, before
            // the new request answers.
            if (isInit()) {
                setupHolder()
            }
            // Every bind sends a fresh dates request.
            queryDates()
        }

        fun queryDates() {
            viewModel.executeQuery(viewModel.repository.apiGetDates(DatesRequest(model[bindingAdapterPosition].entries, model[bindingAdapterPosition].companyId, model[bindingAdapterPosition].discountId)),
                Consumer { response ->
                    if (response.isError) return@Consumer
                    // The lists are reset before the position check. If the holder is detached,
                    // they stay empty and isInit turns false.
                    days = ArrayList<JournalDay>()
                    dates = ArrayList<String>()
                    if (bindingAdapterPosition != RecyclerView.NO_POSITION) {
                        // This sets the shared date to this card's begin day, so readDays selects
                        // the matching tab.
                        date = DateUtil.createDate(model[bindingAdapterPosition].timeBegin)
                        readDays(response.data)
                    } else {
                        return@Consumer
                    }
                    // A card with no dates shows the empty message and hides its time content.
                    if (response.data.isEmpty()) {
                        containerView.findViewById<TextView>(R.id.empty_message).visibility = View.VISIBLE
                        containerView.findViewById<View>(R.id.time_content).visibility = View.GONE
                    } else {
                        containerView.findViewById<TextView>(R.id.empty_message).visibility = View.GONE
                        setupHolder()
                    }
                }, Consumer {

                })
        }

        fun isInit(): Boolean {
            return days.isNotEmpty()
        }

        /**
         * Dates and days are appended in the same order, so pager, tab and calendar indices agree.
         * Example: a date of "b" among ["a","b","c"] gives selectedPosition 1.
         */
        private fun readDays(responseDates: List<DatesResponse.Date>) {
            for (i in responseDates.indices) {
                val date = responseDates[i].day
                val day = Calendar.getInstance()
                if (this@OneTimeAdapter.date != null && date.equals(this@OneTimeAdapter.date)) {
                    selectedPosition = i
                }
                dates.add(date)
                day.timeInMillis = DateUtil.getMillis(date)
                days.add(OverviewDay(day, responseDates[i].dayTime))
            }
        }

        private fun setupDialogFragment() {
            val calendarDialog = CalendarDialog()
            val args = Bundle()
            calendarDialog.setDateSelectedListener(createDateListener())
            // The calendar dialog gets the loaded day strings under the key "date".
            args.putStringArrayList("date", dates)
            calendarDialog.arguments = args
            calendarDialog.show(fragmentManager, "CalendarDialog")
        }

        private fun createDateListener(): SelectDateListener {
            return SelectDateListener {
                // The picked day is turned into the same string form as dates, and the pager moves
                // to that index.
                pager.currentItem = dates.indexOf(DateUtil.createDate(it))
            }
        }

        /**
         * This indexes model by bindingAdapterPosition, so it needs a valid position. The query
         * callback checks for NO_POSITION before calling it.
         */
        fun setupHolder() {
            adapter.setTabDays(days)
            timeAdapter.setData(days, model[bindingAdapterPosition].entries, bindingAdapterPosition)
            pager.currentItem = selectedPosition
            itemView.findViewById<View>(R.id.super_layout).visibility = View.VISIBLE
        }

        /**
         * A tab tap jumps without animation and remembers the index, so the next setupHolder
         * restores it.
         */
        override fun onItemClick(view: View, position: Int) {
            pager.setCurrentItem(position, false)
            selectedPosition = position
        }

        private inner class InternalViewPagerListener : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // The tab bar follows the swipe by the fractional offset, not only on page
                // selection.
                tabBar.scrollToTab(position, positionOffset)
            }

            override fun onPageSelected(position: Int) {
                tabBar.setSelectedPosition(position)
            }
        }
    }

    inner class AddEntryHolder(private val containerView: View) : BaseViewHolder(containerView) {
        override fun render(pos: Int) {}

        init {
            itemView.setOnClickListener { listener.onAddClicked(bindingAdapterPosition) }
        }
    }

    /**
     * The lists are stored as given, not copied, and every row is rebound.
     */
    fun setModel(copies: ArrayList<MultiEntry>, workerArray: ArrayList<Worker>) {
        model = copies
        workers = workerArray
        notifyDataSetChanged()
    }

    /**
     * queryDates overwrites this value before readDays uses it.
     */
    fun setDate(date: String?) {
        this.date = date
    }

    /**
     * This does not notify. Cards pick up new warnings the next time they are bound.
     */
    fun setWarnings(warnings: ArrayList<Warning>?) {
        this.warnings = warnings
    }
}
