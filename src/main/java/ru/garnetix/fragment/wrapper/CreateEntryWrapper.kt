package ru.garnetix.fragment.wrapper

import android.os.Bundle
import androidx.fragment.app.Fragment

import ru.garnetix.activity.EntryActivity
import ru.garnetix.fragment.multientry.ChooseServicesFragment
import ru.garnetix.fragment.multientry.MultipleWorkerFragment
import ru.garnetix.fragment.multientry.ScheduleSliderFragment
import ru.garnetix.fragment.multientry.SingleWorkerFragment
import ru.garnetix.fragment.multientry.TimeTypeFragment
import ru.garnetix.fragment.multientry.summary.SuperEntrySummary
import ru.garnetix.migration.common.getParcelableArrayListExtra
import ru.garnetix.migration.entity.Company
import ru.garnetix.migration.entity.Entry
import ru.garnetix.migration.entity.MultiEntry
import ru.garnetix.migration.entity.Service
import ru.garnetix.migration.entity.retrofit.response.ReservationResponse
import ru.garnetix.util.DateUtil

/**
 * Runs the booking steps as its children: services (when none were given), workers, times, then
 * the summary. It holds what the steps collect: the sources (one entry per chosen service with its
 * worker), the multi-entries that carry the times and holds, and the reservation data.
 *
 * In ONE mode every multi-entry is a visit whose sources share one time; in DIFFERENT mode all
 * entries, sources then copies, live in multiEntries[0].
 */
class CreateEntryWrapper : WrapperFragment() {

    var sources = ArrayList<Entry>()
    val multiEntries = ArrayList<MultiEntry>()
    var workerId = 0
    private var mode = TimeTypeFragment.ONE
    private var company: Company? = null
    private var reservation: ReservationResponse.Data? = null

    /** The entries of multiEntries[0] in the order getEntryAt gives them. */
    val entries: ArrayList<Entry>
        get() = multiEntries.firstOrNull()?.entries ?: ArrayList()

    private val activityMode: Int
        get() = (activity as EntryActivity).createMode

    override fun onCreate(savedInstanceState: Bundle?) {
        val args = arguments
        company = args?.getParcelable("beauty_shop")
        workerId = args?.getInt("master_id") ?: 0
        val services = args?.getParcelableArrayListExtra("services", Service::class.java) ?: ArrayList()
        sources = ArrayList(services.map { Entry(workerId = workerId, services = arrayListOf(it)) })
        if (activityMode == EntryActivity.MOVE_MODE) {
            // The entry being moved keeps its record id; any free worker may take it.
            sources.firstOrNull()?.id = args?.getLong("entry_id") ?: 0L
            workerId = 0
        }
        super.onCreate(savedInstanceState)
    }

    override fun rootFragment(): Fragment = when {
        activityMode == EntryActivity.MOVE_MODE -> timeStep()
        sources.isEmpty() -> ChooseServicesFragment.newInstance(activityMode == EntryActivity.FROM_WORKER && workerId == 0)
        workerId != 0 -> timeStep()
        else -> workerStep()
    }

    /** Moves from the step on top to the next one. */
    fun nextStep() {
        when (childFragmentManager.findFragmentById(ru.garnetix.R.id.wrapper_container)) {
            is ChooseServicesFragment -> replaceFragment(if (workerId != 0) timeStep() else workerStep())
            is SingleWorkerFragment, is MultipleWorkerFragment -> replaceFragment(timeStep())
            else -> replaceFragment(SuperEntrySummary.newInstance(multiEntries, reservation))
        }
    }

    private fun workerStep(): Fragment = if (sources.size == 1) {
        SingleWorkerFragment().apply { arguments = Bundle().apply { putParcelable("service", sources[0].services[0]) } }
    } else {
        MultipleWorkerFragment()
    }

    private fun timeStep(): Fragment {
        if (workerId != 0) sources.forEach { it.workerId = workerId }
        clearState()
        return if (sources.size == 1 && (workerId != 0 || activityMode == EntryActivity.MOVE_MODE)) {
            ScheduleSliderFragment()
        } else {
            TimeTypeFragment()
        }
    }

    /** Sets the services chosen in the services step, one source each. */
    fun setServices(services: List<Service>) {
        sources = ArrayList(services.map { Entry(workerId = workerId, services = arrayListOf(it)) })
    }

    /** The worker picked in the services step when booking by specialists. */
    fun chooseWorker(id: Int) {
        workerId = id
    }

    /** Drops the times and holds of the previous mode: one multi-entry of the sources again. */
    fun clearState() {
        sources.forEach {
            it.id = if (activityMode == EntryActivity.MOVE_MODE) it.id else 0L
            it.timeBegin = null
            it.timeEnd = null
            it.millisStart = 0
            it.millisEnd = 0
        }
        multiEntries.clear()
        multiEntries.add(newMultiEntry(sources))
        reservation = null
    }

    fun setMode(mode: Int) {
        this.mode = mode
        multiEntries.forEach { it.mode = mode }
    }

    /** The worker of a source; the worker's own offer of its service (price, length) replaces the one it had. */
    fun setWorker(position: Int, workerId: Int, offer: Service?) {
        sources.getOrNull(position)?.workerId = workerId
        if (offer != null) sources.getOrNull(position)?.services = arrayListOf(offer)
    }

    fun getWorkerIDAt(position: Int): Int = sources.getOrNull(position)?.workerId ?: 0

    /** Next on the worker step: every source has a service and a worker. */
    fun validateServicesAndWorkers(): Boolean =
        sources.isNotEmpty() && sources.all { it.services.isNotEmpty() && it.workerId != 0 }

    /** Next in DIFFERENT mode and on the schedule: every entry is held with a time. */
    fun validateEntriesTimes(): Boolean =
        entries.isNotEmpty() && entries.all { it.id != 0L && it.timeBegin != null }

    /** Next in ONE mode: every visit is held with a time. */
    fun validateMultiEntryTimes(): Boolean =
        multiEntries.isNotEmpty() && multiEntries.all { me -> me.timeBegin != 0L && me.sources.all { it.id != 0L } }

    fun setReservationData(data: ReservationResponse.Data?) {
        reservation = data
    }

    /** DIFFERENT mode: the data of one entry's hold; its condition joins those already kept. */
    fun setReservationData(data: ReservationResponse.Data?, recordId: Long, condition: ReservationResponse.Condition?) {
        val conditions = ArrayList(reservation?.conditions ?: ArrayList())
        if (condition != null && !conditions.contains(condition)) conditions.add(condition)
        reservation = data?.also { it.conditions = conditions }
    }

    fun setReserveID(id: Long, position: Int) {
        multiEntries.firstOrNull()?.getEntryAt(position)?.id = id
    }

    fun setReservedIDs(ids: ArrayList<Long>, position: Int) {
        multiEntries.getOrNull(position)?.sources?.forEachIndexed { i, e -> e.id = ids.getOrElse(i) { 0L } }
    }

    fun setEntryTime(date: String, time: String, position: Int) {
        multiEntries.firstOrNull()?.getEntryAt(position)?.let { setTime(it, date, time) }
        // The schedule books in ONE mode: its one entry's time is also the visit's, which the summary shows.
        if (mode == TimeTypeFragment.ONE) setMultiEntryTime(date, time, 0)
    }

    fun setMultiEntryTime(date: String, time: String, position: Int) {
        val multiEntry = multiEntries.getOrNull(position) ?: return
        multiEntry.sources.forEach { setTime(it, date, time) }
        multiEntry.timeBegin = DateUtil.createDateTime(date, time)
        multiEntry.length = multiEntry.sources.maxOfOrNull { it.calculateLength() } ?: 0
        multiEntry.timeEnd = multiEntry.timeBegin + multiEntry.length * 60_000L
    }

    private fun setTime(entry: Entry, date: String, time: String) {
        entry.millisStart = DateUtil.createDateTime(date, time)
        entry.millisEnd = entry.millisStart + entry.services.sumOf { it.time } * 60_000L
        entry.timeBegin = "$date $time"
        entry.timeEnd = DateUtil.formatDateTime(entry.millisEnd)
    }

    private fun newMultiEntry(entries: ArrayList<Entry>) = MultiEntry(
        sources = entries, company = company, companyId = company?.id ?: 0,
        discountId = (activity as EntryActivity).discountID, mode = mode
    )

    /** A fresh entry (not held, no time) with the same services and worker. */
    private fun copyOf(entry: Entry) = Entry(workerId = entry.workerId, services = ArrayList(entry.services))

    /** ONE mode: the header, a pick or an added visit opens the card at position and closes the rest. */
    fun setupVisibilities(position: Int) {
        multiEntries.forEachIndexed { i, me -> me.isVisible = if (i == position) !me.isVisible else false }
    }

    /** ONE mode: another visit with the same services and workers. */
    fun addMultiCopy() {
        multiEntries.add(newMultiEntry(ArrayList(sources.map { copyOf(it) })).also { it.isVisible = false })
    }

    fun removeMultiEntry(position: Int) {
        if (position in multiEntries.indices) multiEntries.removeAt(position)
    }

    /** DIFFERENT mode: copies of the given entries, each to get its own time. */
    fun addCopy(entries: ArrayList<Entry>) {
        multiEntries.firstOrNull()?.copies?.addAll(entries.map { copyOf(it) })
    }

    fun removeEntry(position: Int) {
        multiEntries.firstOrNull()?.removeEntryAt(position)
    }

    companion object {
        @JvmStatic
        fun newInstance(bundle: Bundle): CreateEntryWrapper = CreateEntryWrapper().apply { arguments = bundle }
    }
}
