/*
 * Shows one worker of a company with the services they do, and starts a booking with them. load
 * first fetches the company's workers to find the one whose id is the master_id argument, then
 * fetches that worker's services, and only then fills the header and the list through showWorker.
 * Both results stay in fields, so a recreated view reuses them. Service rows and the record button
 * go through record, which checks sign-in and starts EntryActivity for a result.
 */
package ru.garnetix.fragment.worker

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.activity.EntryActivity
import ru.garnetix.adapter.services.StickyServicesAdapter
import ru.garnetix.fragment.service.ServiceDescriptionFragment
import ru.garnetix.fragment.service.ServicesFragment
import ru.garnetix.migration.common.BlankViewModel
import ru.garnetix.migration.common.ErrorView
import ru.garnetix.migration.common.core.BaseAppFragment
import ru.garnetix.migration.common.getParcelableExtra
import ru.garnetix.migration.entity.Company
import ru.garnetix.migration.entity.Service
import ru.garnetix.migration.entity.Worker
import ru.garnetix.util.GarnetixUtils

/**
 * A worker of a company ("beauty_shop", "master_id"): photo, name, position and the services they
 * do. A service or the record button books with this worker in EntryActivity (request 2002).
 */
class WorkerFragment : BaseAppFragment(), ErrorView.ErrorListener {

    override val viewModel: BlankViewModel by lazy { ViewModelProvider(this)[BlankViewModel::class.java] }

    private var company: Company? = null
    /**
     * 0 when master_id is absent. It is sent as the worker both for the services request and for
     * the booking.
     */
    private var workerId = 0
    /**
     * Stays null when the worker is not in the loaded list, and in that case every new view loads
     * again.
     */
    private var worker: Worker? = null
    private var services = ArrayList<Service>()

    /**
     * A service row books that one service, and the info button opens its description in the
     * host's stack.
     */
    private val adapter by lazy {
        StickyServicesAdapter(object : ServicesFragment.OnServiceClickListener {
            override fun onServicesClicked(service: Service) = record(arrayListOf(service))

            override fun onInfoClicked(item: Service) {
                parent.replaceFragment(ServiceDescriptionFragment.newInstance(company, company?.currency, item.id, item.icon))
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        company = arguments?.getParcelableExtra("beauty_shop", Company::class.java)
        workerId = arguments?.getInt("master_id") ?: 0
        adapter.setCurrency(company?.currency)
    }

    override fun onResume() {
        super.onResume()
        // Until load ends the worker is null, so the company's resource title or the default
        // string shows; showWorker sets the name later.
        context.setCurrentTitle(worker?.username ?: company?.titles?.resource ?: Garnetix.getStr(R.string.worker))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_worker, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.services).adapter = adapter
        // An empty list adds no services extra, so the booking starts without preset services.
        view.findViewById<View>(R.id.record_button).setOnClickListener { record(ArrayList()) }
        if (worker == null) load() else showWorker()
    }

    private fun load() {
        val companyId = company?.id ?: 0
        showProgressBar()
        // The services request is made only after the workers come back without error. The
        // progress bar is hidden on each failing path and after the second result.
        viewModel.executeQuery(viewModel.repository.apiLoadWorkers(companyId), success = { workers ->
            if (workers.isError) {
                hideProgressBar()
                viewModel.onGlobalError(workers.error)
                return@executeQuery
            }
            worker = workers.data?.firstOrNull { it.id == workerId }
            viewModel.executeQuery(viewModel.repository.apiLoadServices(companyId, 0, workerId), success = {
                hideProgressBar()
                if (it.isError) {
                    viewModel.onGlobalError(it.error)
                    return@executeQuery
                }
                hideErrorView()
                services = it.data?.list ?: ArrayList()
                showWorker()
            }, error = { hideProgressBar(); viewModel.onGlobalError(it) })
        }, error = { hideProgressBar(); viewModel.onGlobalError(it) })
    }

    private fun showWorker() {
        // A response can arrive after the view is gone. In that case nothing is drawn, and the
        // data waits in the fields for the next view.
        val view = view ?: return
        view.findViewById<TextView>(R.id.tvWorkerName).text = worker?.username
        view.findViewById<TextView>(R.id.tvWorkerPosition).text = worker?.category
        view.findViewById<ImageView>(R.id.ivWorker).let {
            Glide.with(it).load(worker?.image).apply(RequestOptions.circleCropTransform()).into(it)
        }
        // The title is set here because onResume may have run before the worker was known.
        worker?.username?.let { context.setCurrentTitle(it) }
        adapter.setAll(services)
    }

    /** Books with this worker; the chosen services go along when there are any. */
    private fun record(chosen: ArrayList<Service>) {
        // When checkAuth returns false, nothing is started.
        if (!GarnetixUtils.checkAuth(childFragmentManager)) return
        val intent: Intent = EntryActivity.getIntent(context, company).apply {
            // The worker id goes along on every booking started from here.
            putExtra("master_id", workerId)
            if (chosen.isNotEmpty()) putParcelableArrayListExtra("services", chosen)
        }
        // Started on the activity, so the 2002 result goes to the activity's onActivityResult.
        @Suppress("DEPRECATION")
        context.startActivityForResult(intent, 2002)
    }

    override fun onReloadView() {
        load()
    }

    companion object {
        /**
         * The bundle is used as given; onCreate reads beauty_shop and master_id from it.
         */
        @JvmStatic
        fun newInstance(arguments: Bundle?): WorkerFragment = WorkerFragment().apply { this.arguments = arguments }
    }
}
