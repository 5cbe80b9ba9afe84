/*
 * Lets the user pick a time slot for the first entry of a multi-entry booking, then reserves it,
 * edits an existing reservation, or in move mode asks for confirmation first. On view creation it
 * takes the first MultiEntry from the parent CreateEntryWrapper. If that entry already has a start
 * time it shows the worker and service summary; otherwise query() loads the bookable dates and
 * setupPager() fills a ViewPager of per-day schedules. Slot taps come back through the
 * SingleTimeChooseListener given to WorkerScheduleAdapter, and results from CalendarDialog and
 * MoveDialog arrive in onActivityResult. The binding exists only between onCreateView and
 * onDestroyView, so most later view access goes through safe calls.
 */
package ru.garnetix.fragment.multientry

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import java.util.Calendar

import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.activity.EntryActivity
import ru.garnetix.adapter.WorkerScheduleAdapter
import ru.garnetix.databinding.FragmentScheduleSliderBinding
import ru.garnetix.dialog.CalendarDialog
import ru.garnetix.dialog.ErrorDialog
import ru.garnetix.dialog.entry.MoveDialog
import ru.garnetix.dialog.entry.UpdateTimeDialog
import ru.garnetix.fragment.wrapper.CreateEntryWrapper
import ru.garnetix.listener.SingleTimeChooseListener
import ru.garnetix.migration.common.BlankViewModel
import ru.garnetix.migration.common.ErrorView
import ru.garnetix.migration.common.core.BaseAppFragment
import ru.garnetix.migration.common.core.error.ApiError
import ru.garnetix.migration.entity.Currency
import ru.garnetix.migration.entity.Entry
import ru.garnetix.migration.entity.JournalDay
import ru.garnetix.migration.entity.MultiEntry
import ru.garnetix.migration.entity.Service
import ru.garnetix.migration.entity.retrofit.request.MultiReservationRequest
import ru.garnetix.migration.entity.retrofit.request.ReservationEditRequest
import ru.garnetix.migration.entity.retrofit.request.SimpleDatesRequest
import ru.garnetix.util.AmPmUtils
import ru.garnetix.util.AnalyticsHelper
import ru.garnetix.util.DateUtil
import ru.garnetix.util.GarnetixUtils

/**
 * Handles clicks on the calendar button and the "more" area, clicks on the toolbar's next item,
 * and reload requests from the error view.
 */
class ScheduleSliderFragment : BaseAppFragment(),
    View.OnClickListener,
    Toolbar.OnMenuItemClickListener,
    ErrorView.ErrorListener {

    /**
     * Created on first access and scoped to this fragment; the same instance is handed to the
     * adapter and runs every request here.
     */
    override val viewModel: BlankViewModel by lazy {
        ViewModelProvider(this).get(BlankViewModel::class.java)
    }
    /**
     * Built on first use in setupPager or saveIDs, so the slot listener is in place before any
     * page can report a tap.
     */
    private val adapter: WorkerScheduleAdapter by lazy {
        WorkerScheduleAdapter(createTimeSelectListener(), viewModel)
    }

    /**
     * Kept index-aligned with tabModel: position i holds the date string whose JournalDay is
     * tabModel[i]. moveToDate relies on this to turn a date into a pager page.
     */
    private val availableDateList = arrayListOf<String>()
    private val tabModel = arrayListOf<JournalDay>()

    /**
     * Set only when a slot is chosen, and read by the price and duration views and by the
     * move-result path.
     */
    private var selectedService: Service? = null
    private var entry: MultiEntry? = null
    private var currency: Currency? = null
    /**
     * Null outside the view lifecycle; onDestroyView clears it.
     */
    private var binding: FragmentScheduleSliderBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed for onCreateOptionsMenu to run, which is where the toolbar gets this fragment as
        // its item listener.
        setHasOptionsMenu(true)
    }

    /**
     * Routes a tapped slot. Move mode stops at the confirmation dialog. Otherwise an existing
     * record id means the reservation is edited, and no id means a new one is reserved.
     */
    private fun createTimeSelectListener() = SingleTimeChooseListener { date, time, workerID, service ->
        selectedService = service
        // The same conversion is applied again inside editReservation, saveIDs and
        // showConfirmDialog, so the time may pass through convertFromAmPm more than once.
        val newTime: String = AmPmUtils.convertFromAmPm(time)
        // move mode: confirm before moving the record
        if (context.createMode == EntryActivity.MOVE_MODE) {
            showConfirmDialog(date, newTime, workerID)
            return@SingleTimeChooseListener
        }

        // Falls back to 0 when the wrapper, its entries or the id are absent. For example, id 42
        // leads to editReservation and id 0 leads to reserveTime. get(0) throws if the entry list
        // is empty.
        val recordId = wrapper?.entries?.get(0)?.id ?: 0L
        // Records the chosen worker and service for entry index 0 before any request is sent.
        wrapper?.setWorker(0, workerID, service)
        if (recordId != 0L && context.createMode != EntryActivity.MOVE_MODE) {
            editReservation(wrapper?.entries?.get(0)!!, date, newTime, workerID)
        } else {
            reserveTime(wrapper?.entries?.get(0), date, newTime, workerID)
        }
    }

    /**
     * Resolved on every access by casting the parent fragment. It is null when there is no parent
     * and throws if the parent is some other type.
     */
    val wrapper: CreateEntryWrapper?
        get() = parentFragment as CreateEntryWrapper?

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        AnalyticsHelper.sendView("Выбор времени", this)
        binding = FragmentScheduleSliderBinding.inflate(inflater, container, false)
        // The binding was just assigned, so the non-null assertion holds here.
        return binding!!.root
    }

    /**
     * Keeps the user on this step while the entry's timeBegin is 0. Both paths return false, so
     * the event is not marked as consumed.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        if (entry != null && entry!!.timeBegin == 0L) {
            showMessage(R.string.time_not_checked)
            return false
        }
        wrapper?.nextStep()
        return false
    }

    override fun onResume() {
        super.onResume()
        // Resets the shared activity title each time this step becomes visible again.
        context.setCurrentTitle(R.string.choose_a_time)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // In move mode the date line of the summary is never shown.
        if (context.createMode == EntryActivity.MOVE_MODE) {
            binding?.date?.visibility = View.GONE
        }
        entry = wrapper?.multiEntries?.get(0)
        // With no time chosen, the slider is shown and the dates are requested. The else branch
        // below can request them a second time.
        if (entry?.time == null) setCheckedTime(false)
        currency = entry?.company?.currency
        binding?.calendarButton?.setOnClickListener(this)
        binding?.moreArea?.setOnClickListener(this)
        // A first entry that already has a start time skips the schedule and shows its worker
        // summary. The worker id falls back to 0.
        if (entry?.getEntryAt(0) != null && entry?.getEntryAt(0)?.timeBegin != null) {
            val i: Int = entry?.getWorkerIDAt(0) ?: 0
            setupWorkerView(i)
        } else {
            query()
        }
        setWarning()
    }

    private fun setWarning() {
        // company is asserted non-null. The card becomes visible only for a non-null, non-empty
        // warning and otherwise keeps its layout visibility.
        if (context.company!!.warning != null && context.company!!.warning != "") {
            binding!!.warning.text = context.company!!.warning
            binding!!.cardWarning.visibility = View.VISIBLE
        }
    }

    override fun onClick(v: View) {
        if (v.id == R.id.calendar_button) showCalendar()
        // Tapping the more area goes back to the schedule and reloads the dates.
        if (v.id == R.id.more_area) setCheckedTime(false)
    }

    private fun query() {
        showProgressBar()
        // 0 is sent when the wrapper has no worker id.
        val worker = wrapper?.workerId ?: 0
        viewModel.executeQuery(
            viewModel.repository.apiGetDates(
                SimpleDatesRequest(
                    entry!!,
                    worker,
                    context.discountID,
                    context.companyId
                )
            ),
            { response ->
                if (response.isError) {
                    // hideProgressBar is not called on this branch; any error display is left to
                    // onGlobalError.
                    viewModel.onGlobalError(response.error)
                } else {
                    hideProgressBar()
                    binding?.sliderLayout?.visibility = View.VISIBLE
                    binding?.sliderLayout?.setBackgroundColor(
                        Garnetix.getClr(R.color.white)
                    )
                    // Empties both lists before refilling them so repeated queries don't add
                    // duplicate days.
                    clearData()
                    // One Calendar instance is reset for every date key and passed to each new
                    // JournalDay.
                    val cal = Calendar.getInstance()
                    for (key in response.data) {
                        availableDateList.add(key)
                        cal.timeInMillis = DateUtil.getMillis(key)
                        tabModel.add(JournalDay(cal))
                    }
                    // An empty date list raises the empty-schedule error, but setupPager still
                    // runs with empty lists.
                    if (response.data.isEmpty()) viewModel.onGlobalError(
                        ApiError(
                            show = true,
                            message = Garnetix.getStr(R.string.empty_schedule_error)
                        )
                    )
                    setupPager()
                }
            },
            { viewModel.onGlobalError(it) }
        )
    }

    /**
     * Shows the summary card for a worker looked up by id through the activity. The photo is
     * loaded with Glide and cropped to a circle.
     */
    private fun setupWorkerView(workerID: Int) {
        binding?.workerArea?.visibility = View.VISIBLE
        val worker = context.getWorkerById(workerID)
        // Initial text for the cost; setupItem below overwrites it using the currency field
        // instead of the entry's company currency.
        var priceStr = "${selectedService?.price} ${entry?.company?.currency?.abbr}"

        // A floating price gets the from_ot prefix, for example "<from_ot> 500 <abbr>".
        if (selectedService?.floating == true) {
            priceStr = "${Garnetix.getStr(R.string.from_ot)} $priceStr"
        }
        binding?.serviceCost?.text = priceStr
        binding?.serviceTime?.text = DateUtil.getUiTime(selectedService?.time ?: 0, true)
        binding?.workerIcon?.let { workerIcon ->
            Glide.with(context)
                .applyDefaultRequestOptions(RequestOptions.circleCropTransform())
                .load(worker?.image)
                .into(workerIcon)
        }
        binding?.tvWorkerName?.text = worker?.username
        // Picks the discounted layout only when a service exists and reports a discount.
        setupItem(selectedService)
        setupDate()
    }

    private fun setupItem(model: Service?) {
        if (model != null && model.hasDiscount()) {
            setupDiscountService()
        } else {
            setupService()
        }
    }

    private fun setupDate() {
        val firstEntry = entry?.getEntryAt(0)
        binding?.run {
            // Empty text when there is no first entry or no start time, and also when the end time
            // is missing.
            if (firstEntry == null || firstEntry.timeBegin == null) date.text = ""
            else date.text = if (firstEntry.timeBegin != null && firstEntry.timeEnd != null)
                DateUtil.formatDateForEntry(
                    DateUtil.getMillisWithTime(firstEntry.timeBegin),
                    DateUtil.getMillisWithTime(firstEntry.timeEnd),
                    firstEntry.calculateLength()
                )
            else ""
        }
    }

    /**
     * Cost shows discountPrice and the old-cost view shows price, each with the from_ot prefix
     * when the price is floating. The old-cost area is made visible.
     */
    private fun setupDiscountService() {
        val service = selectedService
        binding?.serviceTime?.text = service?.let { DateUtil.getUiTime(it.time, true) }
        binding?.serviceCost?.text = (
            if (service?.floating == true) {
                Garnetix.getStr(R.string.from_ot) + " " + service.discountPrice
            } else service?.discountPrice.toString()
            ) + " " + currency?.abbr
        binding?.oldCost?.text = (
            if (service?.floating == true) {
                Garnetix.getStr(R.string.from_ot) + " " + service.price
            } else service?.price.toString()
            ) + " " + currency?.abbr
        binding?.oldCostArea?.visibility = View.VISIBLE
    }

    /**
     * Cost shows the plain price, the duration defaults to 0 without a service, and the old-cost
     * area is hidden.
     */
    private fun setupService() {
        val service = selectedService
        binding?.serviceCost?.text = (
            if (service?.floating == true) {
                Garnetix.getStr(R.string.from_ot) + " " + service.price
            } else service?.price.toString()
            ) + " " + currency?.abbr
        binding?.serviceTime?.text = DateUtil.getUiTime(service?.time ?: 0, true)
        binding?.oldCostArea?.visibility = View.GONE
    }

    /**
     * true shows the summary and hides the slider; false does the reverse and requests the dates
     * again.
     */
    private fun setCheckedTime(state: Boolean) {
        binding?.workerArea?.visibility = if (state) View.VISIBLE else View.GONE
        binding?.sliderLayout?.visibility = if (state) View.GONE else View.VISIBLE
        if (!state) query()
    }

    /**
     * record is asserted non-null, so a missing first entry throws before the request is built.
     */
    private fun reserveTime(record: Entry?, date: String, time: String, workerID: Int) {
        showProgressDialog()
        viewModel.executeQuery(
            viewModel.repository.apiReservationAppointment(
                MultiReservationRequest(record!!, date, time, context.companyId, context.discountID),
                MultiReservationRequest(context.companyId, record.id)
            ),
            { response ->
                if (!response.isError) {
                    hideProgressDialog()
                    // A missing id list is treated as empty, and saveIDs then stores 0.
                    val reservedIDs = response.data.record ?: mutableListOf()
                    // Ids and times are saved before the wrapper receives the reservation data and
                    // before the views are refreshed.
                    saveIDs(reservedIDs, date, time)
                    wrapper?.setReservationData(response.data)
                    setupDate()
                    setupWorkerView(workerID)
                    setCheckedTime(true)
                    // Moves on only if the wrapper accepts all entry times.
                    nextStep()
                } else {
                    processReservationError(response.error)
                }
            },
            { error -> processReservationError(viewModel.getApiError(error)) }
        )
    }

    private fun processReservationError(apiError: ApiError) {
        hideProgressDialog()
        // Error code "606" opens UpdateTimeDialog. Other errors open ErrorDialog, but only while
        // the view exists.
        if (apiError.code == "606") {
            UpdateTimeDialog().show(childFragmentManager, "UpdateTimeDialog")
        } else if (binding != null) {
            val dialog = ErrorDialog()
            val bundle = Bundle()
            bundle.putString("error_message", apiError.message)
            dialog.arguments = bundle
            dialog.show(childFragmentManager, "ErrorDialog")
        }
    }

    private fun editReservation(entry: Entry, date: String, time: String, workerID: Int) {
        showProgressDialog()
        viewModel.executeQuery(
            viewModel.repository.apiReservationEdit(
                context.companyId,
                ReservationEditRequest(date, AmPmUtils.convertFromAmPm(time), arrayListOf(entry), workerID)
            ),
            { response ->
                if (!response.isError) {
                    hideProgressDialog()
                    // The wrapper's reservation data is replaced only when the response carries a
                    // non-null acquiring value.
                    if (response.data.acquiring !== null) {
                        wrapper!!.setReservationData(response.data)
                    }
                    // timeBegin is stored as "date time", using the converted time.
                    entry.timeBegin = "$date ${AmPmUtils.convertFromAmPm(time)}"
                    wrapper?.setEntryTime(date, time, 0)
                    setupDate()
                    setupWorkerView(workerID)
                    setCheckedTime(true)
                } else {
                    processReservationError(response.error)
                }
            },
            { error -> processReservationError(viewModel.getApiError(error)) }
        )
    }

    /**
     * Passes the bookable dates under the "date" key. The picked day comes back in
     * onActivityResult under CalendarDialog.REQUEST.
     */
    private fun showCalendar() {
        val dialog = CalendarDialog()
        val arg = Bundle()
        arg.putStringArrayList("date", availableDateList)
        dialog.arguments = arg
        dialog.show(childFragmentManager, "CalendarDialog")
    }

    /**
     * Advances only when a wrapper exists and validates the entry times; otherwise the
     * time_not_checked message is shown.
     */
    private fun nextStep() {
        if (wrapper != null && wrapper!!.validateEntriesTimes()) {
            wrapper?.nextStep()
        } else {
            showMessage(R.string.time_not_checked)
        }
    }

    /**
     * Narrows the context to EntryActivity; hosting this fragment in another activity throws
     * ClassCastException.
     */
    override fun getContext(): EntryActivity {
        return activity as EntryActivity
    }

    private fun clearData() {
        availableDateList.clear()
        tabModel.clear()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The toolbar item listener is attached here, so menu clicks reach onMenuItemClick only
        // after the menu has been created.
        context.toolbar.setOnMenuItemClickListener(this)
        inflater.inflate(R.menu.next_menu, menu)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == CalendarDialog.REQUEST) {//cal
            // The date is read as epoch millis, defaulting to 0 when missing; data is asserted
            // non-null.
            val date = DateUtil.createDate(data!!.getLongExtra("date", 0))
            moveToDate(date)
        }

        if (resultCode == Activity.RESULT_OK && requestCode == MoveDialog.REQUEST) {//move
            val time = AmPmUtils.convertFromAmPm(data?.getStringExtra("time"))
            val date: String? = data!!.getStringExtra("date")
            val workerID = data.getIntExtra("master_id", 0)
            // Stores the confirmed move on the activity. The record id is 0 when the entry has no
            // first record.
            context.moveTime = time
            context.moveDate = date
            context.moveWorkerId = workerID
            context.moveRecordId = entry?.getEntryAt(0)?.id ?: 0L
            wrapper?.setWorker(0, workerID, selectedService)
            // A confirmed move always goes through reserveTime, never editReservation.
            reserveTime(entry?.getEntryAt(0), date!!, time, workerID)
        }
    }

    private fun showConfirmDialog(date: String, time: String, workerID: Int) {
        val bundle = Bundle()
        val worker = GarnetixUtils.findWorkerByID(workerID, context.workerList)
        bundle.putInt("master_id", workerID)
        // Empty worker name when the id is not in the activity's worker list.
        bundle.putString("worker", worker?.username ?: "")
        bundle.putString("date", date)
        bundle.putString("time", AmPmUtils.convertFromAmPm(time))
        val dialog = MoveDialog()
        dialog.arguments = bundle
        dialog.show(childFragmentManager, "MoveDialog")
    }

    private fun moveToDate(date: String) {
        // A date missing from availableDateList gives index -1, which ViewPager clamps to the
        // first page.
        requireView().findViewById<ViewPager>(R.id.schedule_pager)
            .setCurrentItem(availableDateList.indexOf(date))
    }

    private fun setupPager() {
        binding?.schedulePager?.adapter = adapter
        // Keeps one day's page alive on each side of the current one.
        binding?.schedulePager?.offscreenPageLimit = 1
        binding?.header?.setTabModel(tabModel)
        binding?.header?.setViewPager(binding?.schedulePager)
        // The worker id falls back to 0, as in query.
        adapter.setModel(
            availableDateList, entry?.getEntryAt(0), context.discountID, entry?.company, wrapper?.workerId ?: 0
        )
    }

    /**
     * Only the first reserved id, or 0 when none is returned, is stored, at entry index 0, and
     * entry and wrapper get the same converted start time.
     */
    private fun saveIDs(reservedIDs: MutableList<Long>, date: String, time: String) {
        val newTime: String = AmPmUtils.convertFromAmPm(time)
        entry?.timeBegin = DateUtil.createDateTime(date, newTime)
        wrapper?.setReserveID(reservedIDs.firstOrNull() ?: 0, 0)
        wrapper?.setEntryTime(date, AmPmUtils.convertFromAmPm(time), 0)
        // Redraws the pager pages after the entry's start time changed.
        adapter.notifyDataSetChanged()
    }

    override fun onDestroyView() {
        // Released before the base call so the destroyed view hierarchy is not kept reachable.
        binding = null
        super.onDestroyView()
    }

    override fun onReloadView() {
        // Retrying from the error view simply runs the date request again.
        query()
    }
}
