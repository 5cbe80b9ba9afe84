/*
 * Lets the user pick a separate date and time for each entry held by a CreateEntryWrapper, which
 * is looked up as this fragment's grandparent. When a time is chosen, an entry with id 0 gets a
 * new reservation and any other entry has its existing reservation edited. In both cases the
 * server result, the time and the row visibility are written back through the wrapper and the
 * adapter. Deleting a row cancels its reservation on the server and removes the entry locally. The
 * toolbar menu item moves the wrapper to its next step, but only after all entry times pass
 * validation.
 */
package ru.garnetix.fragment.multientry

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
import androidx.recyclerview.widget.LinearLayoutManager

import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.activity.EntryActivity
import ru.garnetix.adapter.multientry.DiffTimeAdapter
import ru.garnetix.databinding.FragmentEntryOneTimeBinding
import ru.garnetix.dialog.ErrorDialog
import ru.garnetix.dialog.entry.ChooseWorkerDialog
import ru.garnetix.dialog.entry.UpdateTimeDialog
import ru.garnetix.fragment.wrapper.CreateEntryWrapper
import ru.garnetix.listener.TimeChooseListener
import ru.garnetix.migration.common.BlankViewModel
import ru.garnetix.migration.common.getParcelableArrayList
import ru.garnetix.migration.common.core.BaseAppFragment
import ru.garnetix.migration.common.core.error.ApiError
import ru.garnetix.migration.entity.Entry
import ru.garnetix.migration.entity.retrofit.request.MultiReservationRequest
import ru.garnetix.migration.entity.retrofit.request.ReservationCancelRequest
import ru.garnetix.migration.entity.retrofit.request.ReservationEditRequest
import ru.garnetix.util.AnalyticsHelper

class DiffTimeSliderFragment : BaseAppFragment(), Toolbar.OnMenuItemClickListener {

    companion object {
        /**
         * Request code that onActivityResult checks; the "entries" list in its result intent is
         * passed to addCopies.
         */
        const val ADD_COPY_CODE = 123312
    }

    /**
     * Set in onCreateView and cleared in onDestroyView, so the non-null assertions in
     * onViewCreated depend on that lifecycle order.
     */
    private var binding: FragmentEntryOneTimeBinding? = null

    override val viewModel by lazy { ViewModelProvider(this).get(BlankViewModel::class.java) }

    /**
     * Lazy, so the listener, childFragmentManager and viewModel are read on first use rather than
     * at construction.
     */
    private val adapter: DiffTimeAdapter by lazy {
        DiffTimeAdapter(createAddClickListener(), childFragmentManager, viewModel)
    }

    override fun onResume() {
        super.onResume()
        // The activity title is set again on every resume, because other screens in the same
        // activity can change it.
        context.currentTitle = Garnetix.getStr(R.string.choose_time)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        AnalyticsHelper.sendView("Выбор времени: разное", this)
    }

    /**
     * Forwards adapter callbacks to this fragment; header clicks do nothing, and the add callback
     * ignores its position.
     */
    private fun createAddClickListener() = object : TimeChooseListener {
        override fun onTimeChoose(date: String, time: String, position: Int) {
            timeChoose(date, time, position)
        }

        override fun onHeaderClicked(position: Int) {

        }

        override fun onDeleteClicked(position: Int) {
            deleteClicked(position)
        }

        override fun onAddClicked(adapterPosition: Int) {
            addClicked()
        }
    }

    /**
     * cancelReservation must run before removeEntry, because it reads the entry at this position;
     * after removal, that index would point to the next entry. The local removal does not wait for
     * the cancel request, so the row disappears even if the server call fails.
     */
    private fun deleteClicked(position: Int) {
        cancelReservation(position)
        wrapper?.removeEntry(position)
        adapter.createVisibilityArray()
        adapter.notifyDataSetChanged()
    }

    private fun addClicked() {
        // A null wrapper or null sources counts as size 0, so the code takes the worker-chooser
        // dialog path instead of copying directly.
        val singleSource = (wrapper?.sources?.size ?: 0) == 1
        if (singleSource) {
            addCopies(wrapper?.sources ?: ArrayList())
        } else {
            ChooseWorkerDialog().apply {
                arguments = Bundle().apply {
                    putParcelableArrayList("worker_list", this@DiffTimeSliderFragment.context.workerList)
                    putParcelableArrayList("entries", wrapper?.sources)
                }
            }.show(childFragmentManager, "ChooseWorkerDialog")
        }
    }

    private fun timeChoose(date: String, time: String, position: Int) {
        // A missing id, or an id of 0, means the entry has no reservation yet. For example, id 0
        // leads to reserveTime and id 57 leads to editReservation.
        val isReserving = (wrapper?.entries?.get(position)?.id ?: 0L) == 0L

        if (isReserving) {
            reserveTime(wrapper!!.entries[position], date, time, position)
        } else {
            editReservation(wrapper!!.entries[position], date, time, position)
        }
    }

    private fun reserveTime(entry: Entry, date: String, time: String, position: Int) {
        showProgressDialog()
        viewModel.executeQuery(viewModel.repository.apiReservationAppointment(
            MultiReservationRequest(entry, date, time, context.companyId, context.discountID),
            MultiReservationRequest(context.companyId)

        ), { apiResp ->
            hideProgressDialog()
            // On error, the result goes to processReservationError and the wrapper is left
            // unchanged.
            if (apiResp.isError) {
                processReservationError(apiResp.error)
            } else {
                // Stores the response together with its first record id (or 0 when there is none)
                // and its first condition.
                wrapper?.setReservationData(
                    apiResp.data, apiResp.data.record?.firstOrNull() ?: 0, apiResp.data?.conditions?.get(0)
                )

                adapter.setWarnings(apiResp.data.warnings)

                // The entry's reservation id and time are saved only after the response data has
                // been stored.
                saveIDs(apiResp.data.record ?: ArrayList(), date, time, position)
            }
        }, { throwable ->
            processReservationError(viewModel.getApiError(throwable))
        })
    }

    /**
     * Only the first returned reservation id, or 0 when none is returned, is stored for this
     * position.
     */
    private fun saveIDs(reservedIDs: List<Long>, date: String, time: String, position: Int) {
        // Copies the list, but only its first id is used. For example, records [41, 42] store 41
        // for this position, and an empty list stores 0.
        val ids = ArrayList(reservedIDs)

        wrapper?.setReserveID(ids.firstOrNull() ?: 0, position)
        wrapper?.setEntryTime(date, time, position)

        // Rebuilds visibility around the changed position, whereas add and delete rebuild the
        // whole array with createVisibilityArray.
        adapter.buildVisibilityArray(position)
        adapter.notifyDataSetChanged()
    }

    /**
     * Editing sends a single-entry list and does not call saveIDs, so the entry keeps its current
     * reservation id.
     */
    private fun editReservation(entry: Entry, date: String, time: String, position: Int) {
        showProgressDialog()
        viewModel.executeQuery(viewModel.repository.apiReservationEdit(
            context.companyId, ReservationEditRequest(
                date, time, arrayListOf(entry)
            )
        ), { response ->
            hideProgressDialog()

            if (response.isError) {
                processReservationError(response.error)
            } else {
                wrapper?.setReservationData(
                    response.data, response.data.record?.firstOrNull() ?: 0, response.data?.conditions?.get(0)
                )

                adapter.setWarnings(response.data.warnings)

                wrapper?.setEntryTime(date, time, position)

                adapter.buildVisibilityArray(position)
                adapter.notifyDataSetChanged()
            }
        }, { error ->
            processReservationError(viewModel.getApiError(error))
        })
    }

    private fun processReservationError(error: ApiError) {
        hideProgressDialog()
        // Error code "606" opens UpdateTimeDialog; every other code shows the server message in
        // ErrorDialog.
        if (error.code == "606")
            UpdateTimeDialog().show(childFragmentManager, "UpdateTimeDialog")
        else {
            ErrorDialog().apply {
                arguments = Bundle().apply {
                    putString("error_message", error.message)
                }
            }.show(childFragmentManager, "ErrorDialog")
        }
    }

    /**
     * Only an entry with a non-zero id has a server reservation to cancel; otherwise no request is
     * sent.
     */
    private fun cancelReservation(position: Int) {
        val ids = ArrayList<Long>()

        val entry = wrapper!!.entries[position]

        if (entry.id != 0L)
            ids.add(entry.id)

        if (ids.isEmpty())
            return

        viewModel.executeQuery(viewModel.repository.apiReservationCancel(ReservationCancelRequest(
            ids, context.companyId
        )), { resp ->
            if (resp.isError)
                // Cancel failures go to the view model's error handling instead of the reservation
                // dialogs, and the already-removed row is not restored.
                viewModel.onError(resp.error)

        }, { throwable -> viewModel.onError(throwable) })
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        binding = FragmentEntryOneTimeBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Registers this fragment on the activity toolbar so that clicks on next_menu items reach
        // onMenuItemClick.
        context.toolbar.setOnMenuItemClickListener(this)
        inflater.inflate(R.menu.next_menu, menu)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With only one source, the hint area is hidden.
        val singleSource = wrapper!!.sources.size == 1

        if (singleSource)
            binding!!.hintArea.visibility = View.GONE

        binding!!.hint.setText(R.string.hint_diff_time)
        binding!!.timesList.isNestedScrollingEnabled = false
        binding!!.timesList.layoutManager = LinearLayoutManager(context)
        binding!!.timesList.adapter = adapter

        // Workers are given to the adapter before its model is set.
        adapter.setWorkers(context.workerList)
        // The adapter model always comes from the first multi-entry.
        adapter.setModel(wrapper!!.multiEntries[0])
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == ADD_COPY_CODE) {
            val entriesForCopy = data?.getParcelableArrayList("entries", Entry::class.java) ?: ArrayList()
            addCopies(entriesForCopy)
        }

        // This request code only refreshes the list and does not touch the wrapper.
        if (requestCode == 1231) {
            adapter.notifyDataSetChanged()
        }
    }

    private fun addCopies(entriesForCopy: ArrayList<Entry>) {
        wrapper?.addCopy(entriesForCopy)
        adapter.createVisibilityArray()
        adapter.notifyDataSetChanged()
    }

    /**
     * Resolved again on every access rather than cached; it is null when there is no grandparent
     * fragment.
     */
    val wrapper: CreateEntryWrapper?
        get() = (parentFragment?.parentFragment as CreateEntryWrapper?)

    override fun onMenuItemClick(item: MenuItem): Boolean {
        // A null wrapper counts as failed validation, so the message is shown.
        val timeChecked = wrapper?.validateEntriesTimes() ?: false

        if (timeChecked) {
            wrapper?.nextStep()
        } else {
            showMessage(R.string.time_not_checked)
        }

        // Returns false even after handling the click.
        return false
    }

    /**
     * Narrows the context to EntryActivity for companyId, workerList, toolbar and currentTitle;
     * this works only while the fragment is attached to that activity.
     */
    override fun getContext(): EntryActivity
        = activity as EntryActivity

    override fun onDestroyView() {
        // Drops the binding so that the destroyed view hierarchy is not kept alive by the
        // fragment.
        binding = null
        super.onDestroyView()
    }
}
