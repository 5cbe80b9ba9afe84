/*
 * Shows the user's balances as a list. onViewCreated attaches the adapter before calling
 * viewModel.init, so the list is in place when the view model sends rows through updateView. A tap
 * on a row passes its position back to the view model, which answers with openBalanceFragment. The
 * binding exists only between onCreateView and onDestroyView, so the empty-view calls do nothing
 * while there is no view. The error view's reload runs init again.
 */
package ru.garnetix.migration.module.navigation.more.balance

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import ru.garnetix.R
import ru.garnetix.databinding.FragmentBalanceBinding
import ru.garnetix.listener.SimpleItemClickListener
import ru.garnetix.migration.common.ErrorView
import ru.garnetix.migration.common.core.BaseAppFragment
import ru.garnetix.migration.entity.Balance
import ru.garnetix.migration.module.navigation.more.operations.OperationsFragment
import ru.garnetix.util.AnalyticsHelper

/**
 * A simple [Fragment] subclass.
 */
class BalanceFragment : BaseAppFragment(), BalanceView, ErrorView.ErrorListener {

    private var binding: FragmentBalanceBinding?  = null

    /**
     * Built once per fragment and kept when the view is recreated, so onViewCreated attaches the
     * same adapter again.
     */
    private val mAdapter by lazy {
        BalanceAdapter(SimpleItemClickListener { _, position: Int ->
            viewModel.onBalanceClicked(position)
        })
    }

    override val viewModel: BalanceViewModel by lazy { ViewModelProvider(this).get(BalanceViewModel::class.java) }

    override fun onResume() {
        super.onResume()
        context.showToolbar()
        context.setCurrentTitle(getString(R.string.balance_title))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Sent each time the view is created, not once per fragment.
        AnalyticsHelper.sendView("Баланс", this)
        binding = FragmentBalanceBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding?.rvBalance?.adapter = mAdapter
        viewModel.init()
    }

    override fun updateView(items: List<Balance>) {
        mAdapter.setItems(items)
    }

    override fun openBalanceFragment(balance: Balance) {
        // Opens the operations for this balance with the source "balance", and a balance without a
        // currency passes a null iso.
        parent.replaceFragment(OperationsFragment.newInstance(balance.id, balance.name, "balance", balance.currency?.iso))
    }

    override fun showEmptyView() {
        binding?.tvEmpty?.visibility = View.VISIBLE
    }

    override fun hideEmptyView() {
        binding?.tvEmpty?.visibility = View.GONE
    }

    override fun onDestroyView() {
        // Cleared before super so the fragment keeps no reference to the destroyed views.
        binding = null
        super.onDestroyView()
    }

    override fun onReloadView() {
        viewModel.init()
    }

    companion object {
        fun newInstance(): BalanceFragment {
            val args = Bundle()
            val fragment = BalanceFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
