/*
 * Shows a paged list of deals for the repository's current city, optionally narrowed to one
 * company. Paging calls load with limit and offset, and each successful page is appended to both
 * deals and the adapter in the same order. The deals list lives in the fragment, so a recreated
 * view refills the adapter from it before paging is bound again.
 */
package ru.garnetix.fragment.deal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import ru.garnetix.R
import ru.garnetix.adapter.discount.DealAdapter
import ru.garnetix.adapter.discount.DealsCompanyListAdapter
import ru.garnetix.adapter.discount.DiscountsAdapter
import ru.garnetix.listener.SimpleItemClickListener
import ru.garnetix.migration.common.BlankViewModel
import ru.garnetix.migration.common.ErrorView
import ru.garnetix.migration.common.core.BaseAppFragment
import ru.garnetix.migration.entity.Deal
import ru.garnetix.util.Paging

/**
 * The deals of the city (shares/list/, paged), or of one company when a company id is given; a row
 * opens the deal.
 */
class DealsFragment : BaseAppFragment(), ErrorView.ErrorListener {

    override val viewModel by lazy { ViewModelProvider(this)[BlankViewModel::class.java] }

    /**
     * Zero means every deal of the city. Any other id keeps only that company's deals and picks
     * the company row layout.
     */
    private val companyId by lazy { requireArguments().getInt("company") }
    private val deals = ArrayList<Deal>()
    /**
     * The tapped position is used as an index into deals, which mirrors the adapter's rows.
     */
    private val click = SimpleItemClickListener { _, position -> parent.replaceFragment(DealFragment.newInstance(deals[position].id)) }
    private val adapter: DiscountsAdapter by lazy { if (companyId == 0) DealAdapter(click) else DealsCompanyListAdapter(click) }
    private val paging = Paging { limit, offset -> load(limit, offset) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_deals, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<RecyclerView>(R.id.deals)
        // The cast needs each adapter chosen above to also be a RecyclerView adapter; any other
        // type throws here.
        list.adapter = adapter as RecyclerView.Adapter<*>
        // A copy of the deals loaded earlier, so a recreated view shows the pages it already had.
        adapter.setDiscounts(ArrayList(deals))
        paging.bindRecyclerView(list)
    }

    override fun onResume() {
        super.onResume()
        context.setCurrentTitle(R.string.home_deals)
    }

    private fun load(limit: Int, offset: Int) {
        showProgressBar()
        // The request always covers the whole city; the company filter is applied afterwards, on
        // the client.
        viewModel.executeQuery(viewModel.repository.apiLoadDeals(limit, offset, viewModel.repository.city.id), { response ->
            hideProgressBar()
            if (response.isError) {
                // The second argument tells the view model whether any deal is on screen yet.
                viewModel.onPagingError(response.error, deals.isEmpty())
                return@executeQuery
            }
            hideErrorView()
            val page = response.data ?: emptyList()
            // Example: a page of 20 deals with 3 from company 7 adds just those 3 when companyId
            // is 7.
            val shown = ArrayList(if (companyId == 0) page else page.filter { it.company?.id == companyId })
            deals.addAll(shown)
            adapter.addDiscounts(shown)
            // The empty message depends on all deals so far, not only on this page.
            view?.findViewById<View>(R.id.messageView)?.visibility = if (deals.isEmpty()) View.VISIBLE else View.GONE
            // Paging gets the page size as the server returned it, before the company filter, so a
            // page with none of this company's deals still reports 20.
            paging.updateState(page.size)
        }, { viewModel.onPagingError(it, deals.isEmpty()) })
    }

    /**
     * Reload asks Paging to load without clearing the deals first.
     */
    override fun onReloadView() = paging.load()

    companion object {
        // Leaving out companyId stores 0, which means the whole city.
        fun newInstance(companyId: Int = 0) = DealsFragment().apply { arguments = Bundle().apply { putInt("company", companyId) } }
    }
}
