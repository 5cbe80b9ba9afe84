/*
 * Shows a company's group services a page at a time. Paging asks the view model for each page, and
 * the view model calls addServices, which appends the rows and gives Paging the page size.
 * Ordering a service first passes an auth check. Reload clears the adapter and resets paging
 * before loading again.
 */
package ru.garnetix.fragment.groupService.groupServices

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import ru.garnetix.R
import ru.garnetix.fragment.groupService.adapter.GroupServiceAdapter
import ru.garnetix.fragment.groupService.entryTime.GroupServiceEntryTimeFragment
import ru.garnetix.fragment.groupService.groupServiceItem.GroupServiceFragment
import ru.garnetix.migration.common.ErrorView
import ru.garnetix.migration.common.core.BaseAppFragment
import ru.garnetix.migration.common.getParcelableExtra
import ru.garnetix.migration.entity.Company
import ru.garnetix.migration.entity.groupservice.GroupService
import ru.garnetix.util.GarnetixUtils
import ru.garnetix.util.Paging

/**
 * The group services of a company, a page at a time. A row opens the service, "order" opens its
 * sessions.
 */
class GroupServicesFragment : BaseAppFragment(), GroupServicesView, ErrorView.ErrorListener,
    GroupServiceAdapter.ItemClickListener {

    companion object {
        @JvmStatic
        fun newInstance(company: Company?) = GroupServicesFragment().apply {
            // A null company stores id 0 and a null parcelable.
            arguments = bundleOf("bsID" to (company?.id ?: 0), "beauty_shop" to company)
        }
    }

    override val viewModel: GroupServicesViewModel by lazy {
        ViewModelProvider(this)[GroupServicesViewModel::class.java]
    }

    private var company: Company? = null
    private var companyId = 0
    private val adapter by lazy { GroupServiceAdapter(this) }
    private lateinit var paging: Paging

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        companyId = arguments?.getInt("bsID") ?: 0
        company = arguments?.getParcelableExtra("beauty_shop", Company::class.java)
        // The currency is set once, from the arguments, before any rows arrive.
        adapter.setCurrency(company?.currency)
        // isEmpty is true only while the adapter has no rows. It makes the view model show the
        // progress bar, and it is passed on to onPagingError.
        paging = Paging { limit, offset ->
            viewModel.loadServices(companyId, limit, offset, adapter.itemCount == 0)
        }
    }

    override fun onResume() {
        super.onResume()
        context.showToolbar()
        context.setCurrentTitle(R.string.group_services)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_group_services, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<RecyclerView>(R.id.rvGroupServices)
        list.adapter = adapter
        // The adapter lives in the fragment, so a recreated list shows the rows already loaded.
        paging.bindRecyclerView(list)
    }

    override fun addServices(services: List<GroupService>) {
        adapter.addLoadedItems(services)
        // Paging receives the number of services in this page.
        paging.updateState(services.size)
    }

    override fun onItemClick(item: GroupService) {
        parent.replaceFragment(GroupServiceFragment.newInstance(company, item.id))
    }

    override fun onBtnOrderClick(item: GroupService) {
        // If the auth check fails, nothing is opened here.
        if (GarnetixUtils.checkAuth(childFragmentManager)) {
            parent.replaceFragment(GroupServiceEntryTimeFragment.newInstance(company, item.id))
        }
    }

    override fun onReloadView() {
        // Order matters: the adapter is emptied first, so the load that follows sees itemCount 0
        // and shows the progress bar again.
        adapter.clear()
        paging.reset()
        paging.load()
    }
}
