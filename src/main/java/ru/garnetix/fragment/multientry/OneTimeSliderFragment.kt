/*
 * Lets the user pick a time for each multi-entry in a list and books or rebooks that time on the
 * server as soon as it is chosen. The entries live in a CreateEntryWrapper two fragment levels up.
 * OneTimeAdapter renders them and reports taps through a TimeChooseListener, whose handlers change
 * the wrapper and then redraw the whole adapter. Server calls go through viewModel.executeQuery
 * with a success and a failure callback, and failures are shown as dialogs. The toolbar menu item
 * moves to the next step only once the wrapper reports that every entry has a valid time.
 */
package ru.garnetix.fragment.multientry

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.activity.EntryActivity
import ru.garnetix.adapter.multientry.OneTimeAdapter
import ru.garnetix.databinding.FragmentEntryOneTimeBinding
import ru.garnetix.dialog.ErrorDialog
import ru.garnetix.dialog.entry.UpdateTimeDialog
import ru.garnetix.fragment.wrapper.CreateEntryWrapper
import ru.garnetix.listener.TimeChooseListener
import ru.garnetix.migration.common.BlankViewModel
import ru.garnetix.migration.common.core.BaseAppFragment
import ru.garnetix.migration.common.core.error.ApiError
import ru.garnetix.migration.entity.Entry
import ru.garnetix.migration.entity.MultiEntry
import ru.garnetix.migration.entity.retrofit.request.MultiReservationRequest
import ru.garnetix.migration.entity.retrofit.request.ReservationCancelRequest
import ru.garnetix.migration.entity.retrofit.request.ReservationEditRequest
import ru.garnetix.migration.entity.retrofit.response.ErrorResponse
import ru.garnetix.migration.entity.retrofit.response.ReservationResponse
import ru.garnetix.util.AnalyticsHelper

class OneTimeSliderFragment : BaseAppFragment(), Toolbar.OnMenuItemClickListener {

    /**
     * Holds a value only between onCreateView and onDestroyView, so every use goes through a safe
     * call.
     */
    private var binding: FragmentEntryOneTimeBinding? = null

    override fun onResume() {
        super.onResume()
        // The title is set again on each resume because the toolbar title belongs to the shared
        // EntryActivity.
        context.currentTitle = Garnetix.getStr(R.string.choose_time)
    }

    override val viewModel: BlankViewModel by lazy {
        ViewModelProvider(this).get(BlankViewModel::class.java)
    }

    /**
     * Built on first access, which happens in onViewCreated, so childFragmentManager and the view
     * model are ready by then.
     */
    private val adapter: OneTimeAdapter by lazy {
        OneTimeAdapter(
            createAddClickListener(),
            childFragmentManager,
            viewModel
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

    }

    private fun createAddClickListener(): TimeChooseListener {
        return object : TimeChooseListener {
            override fun onTimeChoose(date: String, time: String, position: Int) {
                timeChoose(date, time, position)
            }

            override fun onAddClicked(adapterPosition: Int) {
                addClicked(adapterPosition)
            }

            override fun onHeaderClicked(position: Int) {
                headerClicked(position)
            }

            override fun onDeleteClicked(position: Int) {
                deleteClicked(position)
            }
        }
    }

    private fun headerClicked(position: Int) {
        // Changes which position is shown as expanded, then redraws every row because several rows
        // can change at once.
        wrapper?.setupVisibilities(position)
        adapter.notifyDataSetChanged()
    }

    private fun deleteClicked(position: Int) {
        // Cancelling has to come first because cancelReservation reads the sources at this
        // position, and removing the entry first would shift the indices. The ids are collected at
        // once, so the network call that finishes later no longer needs the entry.
        cancelReservation(position)
        wrapper?.removeMultiEntry(position)
        adapter.notifyDataSetChanged()
    }

    private fun addClicked(adapterPosition: Int) {
        // Adds a copy of an entry and then updates visibility for the tapped adapter position.
        wrapper?.addMultiCopy()
        wrapper?.setupVisibilities(adapterPosition)
        adapter.notifyDataSetChanged()
    }

    private fun timeChoose(
        date: String,
        time: String,
        position: Int
    ) {
        wrapper?.setupVisibilities(position)
        // The id of the first source decides the request. A missing source or an id of 0 means
        // nothing is booked yet, so a new reservation is made. An id of 42, for example, leads to
        // an edit of the existing booking.
        val reservationId = wrapper?.multiEntries?.get(position)?.sources?.get(0)?.id ?: 0L
        if (reservationId == 0L) {
            reserveTime(wrapper!!.multiEntries[position], date, time, position)
        } else {
            editReservation(wrapper!!.multiEntries[position].sources, date, time, position)
        }
    }

    private fun editReservation(
        entries: ArrayList<Entry>?,
        date: String,
        time: String,
        position: Int
    ) {
        // The progress dialog is hidden in both the success and the failure callback.
        showProgressDialog()
        viewModel.executeQuery(viewModel.repository.apiReservationEdit(
            context.companyId,
            ReservationEditRequest(date, time, entries)
        ),
            { response: ReservationResponse ->
                hideProgressDialog()
                // On an error the method returns early, so the wrapper keeps the entry's previous
                // time and reservation data.
                if (response.isError) {
                    processReservationError(response.error)
                    return@executeQuery
                }
                wrapper?.setReservationData(response.data)
                adapter.setWarnings(response.data.warnings)
                wrapper?.setMultiEntryTime(date, time, position)
                adapter.notifyDataSetChanged()
            },
            {
                hideProgressDialog()
                processReservationError(viewModel.getApiError(it))
            })
    }

    private fun cancelReservation(position: Int) {
        // Only sources with a non-zero id are cancelled, because 0 marks a source that was never
        // booked. If none qualify, no request is sent.
        val ids = ArrayList<Long>()
        wrapper?.multiEntries?.get(position)?.sources?.let {
            for (src in it) {
                if (src.id != 0L) {
                    ids.add(src.id)
                }
            }
        }
        if (ids.isEmpty()) {
            return
        }
        // Runs without a progress dialog, and any error goes to viewModel.onError rather than to
        // the reservation dialogs.
        viewModel.executeQuery(viewModel.repository.apiReservationCancel(
            ReservationCancelRequest(
                ids,
                context.companyId
            )
        ),
            { response: ErrorResponse ->
                if (response.isError) {
                    viewModel.onError(response.error)
                }
            },
            { viewModel.onError(it) })
    }

    private fun reserveTime(
        multiEntry: MultiEntry,
        date: String,
        time: String,
        position: Int
    ) {
        showProgressDialog()
        viewModel.executeQuery(
            viewModel.repository.apiReservationAppointment(
                MultiReservationRequest(
                    multiEntry,
                    date,
                    time,
                    context.companyId,
                    context.discountID
                ),
                MultiReservationRequest(
                    context.companyId
                )
            ),
            { response: ReservationResponse ->
                hideProgressDialog()
                if (response.isError) {
                    processReservationError(response.error)
                    return@executeQuery
                }
                // The new reservation data and warnings are stored before the ids and time are
                // saved, and saveIDs then redraws the list.
                wrapper?.setReservationData(response.data)
                adapter.setWarnings(response.data.warnings)
                // A null record list is saved as an empty list.
                saveIDs(response.data.record ?: ArrayList(), date, time, position)
            },
            {
                hideProgressDialog()
                processReservationError(viewModel.getApiError(it))
            })
    }

    private fun processReservationError(error: ApiError) {
        // Error code "606" opens UpdateTimeDialog. Any other code opens ErrorDialog, with the
        // message passed under the "error_message" argument.
        if (error.code == "606") {
            UpdateTimeDialog()
                .show(childFragmentManager, "UpdateTimeDialog")
        } else {
            val args = Bundle()
            args.putString("error_message", error.message)
            val errorDialog = ErrorDialog()
            errorDialog.arguments = args
            errorDialog.show(childFragmentManager, "ErrorDialog")
        }
    }

    private fun saveIDs(reservedIDs: List<Long>, date: String, time: String, position: Int) {
        // Copies the ids into an ArrayList before they are handed to the wrapper.
        val reservedIdsList = ArrayList(reservedIDs)
        wrapper?.setReservedIDs(reservedIdsList, position)
        wrapper?.setMultiEntryTime(date, time, position)
        adapter.notifyDataSetChanged()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentEntryOneTimeBinding.inflate(inflater, container, false)
        AnalyticsHelper.sendView("Выбор времени: одно", this)
        return binding?.root
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Sends menu clicks on the activity's toolbar to onMenuItemClick in this fragment.
        context.toolbar.setOnMenuItemClickListener(this)
        inflater.inflate(R.menu.next_menu, menu)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding?.hint?.setText(R.string.hint_one_time)
        // Nested scrolling is turned off, so the list scrolls together with its parent.
        binding?.timesList?.isNestedScrollingEnabled = false
        binding?.timesList?.layoutManager = LinearLayoutManager(context)
        binding?.timesList?.adapter = adapter
        // The adapter is given the wrapper's multiEntries, or an empty list if there is no
        // wrapper, together with the activity's worker list.
        adapter.setModel(wrapper?.multiEntries ?: ArrayList(), context.workerList)
    }

    val wrapper: CreateEntryWrapper?
        get() {
            // Returns null when there is no grandparent fragment. The cast throws if the
            // grandparent is some other type.
            return parentFragment?.parentFragment as CreateEntryWrapper?
        }

    override fun getContext(): EntryActivity {
        // The cast throws if this fragment is hosted by any activity other than EntryActivity.
        return activity as EntryActivity
    }


    override fun onMenuItemClick(item: MenuItem): Boolean {
        // Returns false both when moving on and when showing the "time not checked" message.
        if (wrapper?.validateMultiEntryTimes() == true) {
            wrapper?.nextStep()
        } else {
            showMessage(R.string.time_not_checked)
        }
        return false
    }


    override fun onDestroyView() {
        // Cleared so the destroyed view hierarchy is not held after the view is gone.
        binding = null
        super.onDestroyView()
    }

}
