/*
 * Shows a company's services in a StickyServicesAdapter with sticky category headers. The company
 * comes from the beauty_shop argument in onCreate. The services load through the view model and
 * stay in a field, so a view built again, for instance on return from a service description,
 * reuses them without a new request. A tap on a service starts EntryActivity with that service,
 * and the info button replaces this screen with the service description in the host's stack.
 */
package ru.garnetix.fragment.service

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.activity.EntryActivity
import ru.garnetix.adapter.services.StickyServicesAdapter
import ru.garnetix.migration.common.BlankViewModel
import ru.garnetix.migration.common.ErrorView
import ru.garnetix.migration.common.core.BaseAppFragment
import ru.garnetix.migration.common.getParcelableExtra
import ru.garnetix.migration.common.recycler.sticky.StickyRecyclerHeadersDecoration
import ru.garnetix.migration.entity.Company
import ru.garnetix.migration.entity.Service

/**
 * All services of a company under their category headers. A row books the service, its info button
 * opens the service description.
 */
class ServicesFragment : BaseAppFragment(), ErrorView.ErrorListener {

    interface OnServiceClickListener {
        fun onServicesClicked(service: Service)
        fun onInfoClicked(item: Service)
    }

    override val viewModel: BlankViewModel by lazy { ViewModelProvider(this)[BlankViewModel::class.java] }

    private var company: Company? = null
    private var services = ArrayList<Service>()

    /**
     * Lazy and held by the fragment, not the view, so it outlives view recreation; onCreate sets
     * its currency.
     */
    private val adapter by lazy {
        StickyServicesAdapter(object : OnServiceClickListener {
            override fun onServicesClicked(service: Service) {
                @Suppress("DEPRECATION")
                activity?.startActivityForResult(EntryActivity.getIntent(context, company).apply {
                    // The tapped service goes under services as a one-item list. Because the
                    // request is started on the activity, the 2002 result comes back to the
                    // activity.
                    putParcelableArrayListExtra("services", arrayListOf(service))
                }, 2002)
            }

            override fun onInfoClicked(item: Service) {
                parent.replaceFragment(ServiceDescriptionFragment.newInstance(company, company?.currency, item.id, item.icon))
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        company = arguments?.getParcelableExtra("beauty_shop", Company::class.java)
        adapter.setCurrency(company?.currency)
    }

    override fun onResume() {
        super.onResume()
        // The company's own name for the section takes priority over the default string.
        context.setCurrentTitle(company?.titles?.services ?: Garnetix.getStr(R.string.services))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_services, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<RecyclerView>(R.id.services)
        list.adapter = adapter
        // The observer below calls invalidateHeaders on every whole-set change, so the headers are
        // rebuilt for the new rows.
        val headers = StickyRecyclerHeadersDecoration(adapter)
        list.addItemDecoration(headers)
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                headers.invalidateHeaders()
            }
        })
        // An empty list, whether never loaded or loaded empty, triggers a new request.
        if (services.isEmpty()) load() else adapter.setAll(services)
    }

    private fun load() {
        showProgressBar()
        // The progress bar is hidden before the error check, so it goes away on a failed response
        // too. A missing company loads with id 0.
        viewModel.executeQuery(viewModel.repository.apiLoadServices(company?.id ?: 0), success = {
            hideProgressBar()
            if (it.isError) {
                viewModel.onGlobalError(it.error)
                return@executeQuery
            }
            hideErrorView()
            services = it.data?.list ?: ArrayList()
            adapter.setAll(services)
        }, error = { viewModel.onGlobalError(it) })
    }

    override fun onReloadView() {
        load()
    }

    companion object {
        @JvmStatic
        fun newInstance(company: Company?): ServicesFragment = ServicesFragment().apply {
            arguments = Bundle().apply { putParcelable("beauty_shop", company) }
        }
    }
}
