/*
 * Screen that shows the user's discounts. The fragment owns the view binding and the adapter,
 * while DiscountsViewModel loads the data and calls back through the DiscountsView methods. A row
 * tap goes from the adapter to the fragment's listener, then to viewModel.onDiscountClicked with
 * the position, and comes back as openCompanyFragment with the chosen discount. onResume sets the
 * toolbar and title and sends an analytics view event each time the screen comes to the front.
 */
package ru.garnetix.migration.module.navigation.more.discounts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import ru.garnetix.R
import ru.garnetix.databinding.FragmentSaleBinding
import ru.garnetix.fragment.wrapper.CompanyWrapper
import ru.garnetix.listener.SimpleItemClickListener
import ru.garnetix.migration.common.ErrorView
import ru.garnetix.migration.common.core.BaseAppFragment
import ru.garnetix.migration.entity.Discount
import ru.garnetix.util.AnalyticsHelper

class DiscountsFragment : BaseAppFragment(), DiscountsView,
    ErrorView.ErrorListener {

    companion object {
        @JvmStatic
        fun newInstance(): DiscountsFragment {
            val bundle = Bundle()
            val fragment = DiscountsFragment()
            // The bundle is empty because the screen takes no arguments.
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * ViewModelProvider is scoped to this fragment, so the same DiscountsViewModel comes back
     * across configuration changes while the fragment lives.
     */
    private val vm: DiscountsViewModel by lazy { ViewModelProvider(this).get(DiscountsViewModel::class.java) }
    override val viewModel: DiscountsViewModel get() {
        return vm
    }

    /**
     * Created once per fragment instance and reused when the view is re-created; onViewCreated
     * attaches it to each new RecyclerView.
     */
    private val mAdapter: DiscountsAdapter by lazy {
        DiscountsAdapter(object : SimpleItemClickListener {
            override fun onItemClick(v: View?, position: Int) {
                viewModel.onDiscountClicked(position)
            }
        })
    }

    /**
     * Non-null only between onCreateView and onDestroyView. The empty-view methods use safe calls,
     * so a callback that arrives outside that window does nothing.
     */
    private var binding: FragmentSaleBinding? = null

    override fun onResume() {
        super.onResume()
        context.showToolbar()
        context.setCurrentTitle(getString(R.string.discounts_title))

        AnalyticsHelper.sendView("Скидки", this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentSaleBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding?.rvDiscounts?.adapter = mAdapter
    }

    override fun updateView(discounts: List<Discount>) {
        mAdapter.setItems(discounts)
    }

    override fun openCompanyFragment(discount: Discount) {
        parent.replaceFragment(CompanyWrapper.newInstance(discount.id, discount.name))
    }

    override fun showEmptyView() {
        binding?.tvEmpty?.visibility = View.VISIBLE
    }

    override fun hideEmptyView() {
        binding?.tvEmpty?.visibility = View.GONE
    }

    override fun onDestroyView() {
        // Cleared before super so the fragment keeps no reference to the destroyed view hierarchy.
        binding = null
        super.onDestroyView()
    }

    override fun onReloadView() {
        // Reload reruns the whole load, including the progress bar.
        viewModel.init()
    }
}
