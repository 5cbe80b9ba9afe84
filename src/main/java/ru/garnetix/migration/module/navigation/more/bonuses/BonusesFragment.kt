/*
 * Shows the user's bonus cards in a RecyclerView and passes each card's two clicks to
 * BonusesViewModel, which answers through the BonusesView methods. The adapter is built lazily
 * with a listener that forwards to the view model, and it is attached when the view is inflated. A
 * card click ends in OperationsFragment for that card's bonus operations. A booking click ends in
 * CreateAppointmentDialog for the given company. Retrying from the error view runs init again.
 */
package ru.garnetix.migration.module.navigation.more.bonuses

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import ru.garnetix.R
import ru.garnetix.fragment.CreateAppointmentDialog
import ru.garnetix.migration.common.ErrorView
import ru.garnetix.migration.common.core.BaseAppFragment
import ru.garnetix.migration.entity.company.CompanyInfo
import ru.garnetix.migration.entity.retrofit.response.UserBonusesResponse
import ru.garnetix.migration.module.navigation.more.operations.OperationsFragment

/**
 * The user's bonus cards: a card opens its operations, its "book" button starts a booking.
 */
class BonusesFragment : BaseAppFragment(), BonusesView, ErrorView.ErrorListener {

    interface BonusesClickListener {
        fun onBonusesClick(bonuses: UserBonusesResponse.Bonuses)
        fun onEntryClick(bonuses: UserBonusesResponse.Bonuses)
    }

    override val viewModel: BonusesViewModel by lazy { ViewModelProvider(this)[BonusesViewModel::class.java] }

    /**
     * Lazy and held by the fragment, so the same adapter, with its items, is attached again when
     * the view is recreated.
     */
    private val adapter by lazy {
        BonusesAdapter(object : BonusesClickListener {
            override fun onBonusesClick(bonuses: UserBonusesResponse.Bonuses) = viewModel.onBonusesClicked(bonuses)
            override fun onEntryClick(bonuses: UserBonusesResponse.Bonuses) = viewModel.onEntryClicked(bonuses)
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_bonuses, container, false).apply {
            findViewById<RecyclerView>(R.id.rv_bonuses).adapter = adapter
        }

    override fun onResume() {
        super.onResume()
        context.showToolbar()
        context.setCurrentTitle(getString(R.string.bonuses_title))
    }

    override fun showEmptyView() {
        // Looked up through the current view on each call, and does nothing when there is no view.
        view?.findViewById<View>(R.id.tv_empty)?.visibility = View.VISIBLE
    }

    override fun hideEmptyView() {
        view?.findViewById<View>(R.id.tv_empty)?.visibility = View.GONE
    }

    override fun updateView(items: List<UserBonusesResponse.Bonuses>) = adapter.setItems(items)

    /**
     * The type "bonus" equals OperationsViewModel.TYPE_BONUS, so bonus operations are loaded
     * rather than balance ones. A null currency makes the operation rows show no symbol.
     */
    override fun openOperationsFragment(bonuses: UserBonusesResponse.Bonuses) =
        parent.replaceFragment(
            OperationsFragment.newInstance(Integer.valueOf(bonuses.id), bonuses.name, "bonus", bonuses.currency?.iso)
        )

    /**
     * The child fragment manager makes the dialog belong to this fragment.
     */
    override fun showEntryDialog(companyInfo: CompanyInfo) =
        CreateAppointmentDialog.newInstance(companyInfo).show(childFragmentManager)

    /**
     * A retry from the error view reruns the initial load.
     */
    override fun onReloadView() = viewModel.init()

    companion object {
        @JvmStatic
        fun newInstance(): BonusesFragment = BonusesFragment().apply { arguments = Bundle() }
    }
}
