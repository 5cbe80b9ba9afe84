/*
 * Lets the user pick the worker for one service during entry creation, showing the workers who
 * offer it together with each worker's version of that service. When the view is created it either
 * asks the repository for service info or reuses lists kept from an earlier view. It then fills a
 * list adapter from two parallel lists, workers and their services. Picks are written into slot 0
 * of the parent CreateEntryWrapper, and the adapter's highlight is read back from there. The
 * toolbar action moves to the next step only when the wrapper validates.
 */
package ru.garnetix.fragment.multientry

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.activity.EntryActivity
import ru.garnetix.adapter.multientry.ServiceWorkersAdapter
import ru.garnetix.fragment.wrapper.CreateEntryWrapper
import ru.garnetix.listener.SimpleItemClickListener
import ru.garnetix.migration.common.BlankViewModel
import ru.garnetix.migration.common.ErrorView
import ru.garnetix.migration.common.core.BaseAppFragment
import ru.garnetix.migration.entity.Service
import ru.garnetix.migration.entity.Worker
import ru.garnetix.migration.entity.retrofit.request.ServiceInfoRequest
import ru.garnetix.migration.entity.retrofit.response.ServiceInfoResponse
import ru.garnetix.util.AnalyticsHelper
import ru.garnetix.util.GarnetixUtils

class SingleWorkerFragment : BaseAppFragment(), Toolbar.OnMenuItemClickListener, ErrorView.ErrorListener {

    private val blankViewModel: BlankViewModel by lazy {
        ViewModelProvider(this).get(BlankViewModel::class.java)
    }

    override val viewModel: BlankViewModel get() = blankViewModel

    /**
     * The service being chosen for, read from the "service" argument; query() needs it to be
     * non-null.
     */
    private var service: Service? = null
    /**
     * Parallel to workerServices: the same index in both lists refers to one worker and that
     * worker's offer of the service.
     */
    private var checkedWorkers = ArrayList<Worker>()
    private var workerServices = ArrayList<Service>()
    private val adapter: ServiceWorkersAdapter by lazy { ServiceWorkersAdapter(createItemClick()) }
    private var workersList = ArrayList<Worker>()
    private var isChooseData = false

    override fun getContext(): EntryActivity = activity as EntryActivity

    override fun onResume() {
        super.onResume()
        getContext().setCurrentTitle(Garnetix.getStr(R.string.choose_worker))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        getContext().toolbar.setOnMenuItemClickListener(this)
        inflater.inflate(R.menu.next_menu, menu)
    }

    /**
     * Returns false whether or not the step advanced. With no valid selection it only shows a
     * toast.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        if (wrapper?.validateServicesAndWorkers() == true) {
            wrapper?.nextStep()
        } else {
            Garnetix.showToast(Garnetix.getStr(R.string.worker_is_not_checked))
        }
        return false
    }

    private fun createItemClick() = SimpleItemClickListener { _, pos -> singleClick(pos) }

    private fun singleClick(position: Int) {
        // The adapter position indexes both parallel lists, so they must stay the same length and
        // in the same order.
        wrapper?.setWorker(0, checkedWorkers[position].id, workerServices[position])
        // Reads the ID back from the wrapper so the highlight matches what was stored; it falls
        // back to 0 when there is no wrapper or no worker.
        adapter.setCheckedWorkerID(wrapper?.getWorkerIDAt(0) ?: 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        AnalyticsHelper.sendView("Выбор мастера", this)
        return inflater.inflate(R.layout.fragment_services_worker_choose, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isChooseData = false
        workersList = getContext().workerList
        service = arguments?.getParcelable("service")
        // Restores the highlight from the wrapper before the list is shown, so a worker picked
        // earlier stays marked.
        adapter.setCheckedWorkerID(wrapper?.getWorkerIDAt(0) ?: 0)
        requireView().findViewById<RecyclerView>(R.id.workers_services).adapter = adapter

        // Empty lists mean nothing is cached, so a network load is needed; otherwise the lists
        // kept from before the view was recreated are reused.
        if (workerServices.isEmpty()) {
            query()
        } else {
            setupService()
            adapter.setModels(checkedWorkers, workerServices)
        }
    }

    private fun query() {
        showProgressBar()
        // The request carries only this one service, so the response is expected to hold a single
        // entry.
        val query = blankViewModel.repository.apiLoadServiceInfo(ServiceInfoRequest(
            getContext().companyId,
            getContext().discountID,
            arrayListOf(service!!)
        ))

        fun loadOk(response: ServiceInfoResponse) {
            if (!response.isError) {
                hideProgressBar()
                hideErrorView()
                setupService()

                val labelArea = requireView().findViewById<RelativeLayout>(R.id.service_label_area)
                labelArea?.visibility = View.VISIBLE

                // Worker ID -> service as offered by that worker, for the requested service
                @Suppress("UNCHECKED_CAST")
                val servicesByWorker = (response.data as LinkedHashMap<*, *>).values.elementAt(0) as HashMap<Int, Service>

                service?.workerIDs = ArrayList(servicesByWorker.keys.toMutableList())

                // With exactly one worker able to do the service, it is stored and highlighted at
                // once, so the user can go on without tapping.
                if (service?.workerIDs?.size == 1) {
                    val workerID = service?.workerIDs!![0]
                    wrapper?.setWorker(0, workerID, servicesByWorker[workerID])
                    adapter.setCheckedWorkerID(workerID)
                }

                // Entries are appended to the two lists in one pass, keeping their indexes
                // aligned. A worker ID not found in the activity's worker list throws.
                servicesByWorker.entries.forEach { entry ->
                    workerServices.add(entry.value)
                    checkedWorkers.add(GarnetixUtils.findWorkerByID(entry.key, workersList)!!)
                }
                adapter.setModels(checkedWorkers, workerServices)
            } else {
                blankViewModel.onGlobalError(response.error)
            }
        }

        blankViewModel.executeQuery(query, ::loadOk) {
            blankViewModel.onGlobalError(it)
        }
    }

    private fun setupService() {
        val labelArea = requireView().findViewById<RelativeLayout>(R.id.service_label_area)
        labelArea?.visibility = View.VISIBLE

        val nameView = requireView().findViewById<TextView>(R.id.tvName)
        nameView?.text = service?.name
    }

    val wrapper: CreateEntryWrapper?
        get() = parentFragment as CreateEntryWrapper?

    override fun onPause() {
        // Cached data is dropped only when the fragment is being removed. A plain pause or
        // back-stack move keeps it, so the next onViewCreated skips the query.
        if (isRemoving && !isChooseData) {
            workerServices = ArrayList()
            checkedWorkers = ArrayList()
            service = null
            adapter.clear()
        }
        super.onPause()
    }

    /**
     * The error view's retry runs the load again.
     */
    override fun onReloadView() = query()

}
