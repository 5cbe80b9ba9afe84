/*
 * Loads balances for the balance screen and maps row taps back to the loaded list. init shows the
 * progress bar and requests the user balance, then either fills the list or shows the empty view.
 * An error in the response and a failed request both go to onGlobalError.
 */
package ru.garnetix.migration.module.navigation.more.balance

import java.util.ArrayList

import ru.garnetix.migration.common.core.BaseViewModel
import ru.garnetix.migration.entity.Balance

class BalanceViewModel : BaseViewModel<BalanceView>(), BalanceVMInterface {

    private var mBalances: List<Balance>? = null

    override fun init() {
        view.showProgressBar()
        executeQuery(repository.loadUserBalance(), { response ->
            if (response.isError) {
                onGlobalError(response.error)
                return@executeQuery
            }

            hideProgressBar()
            // The list comes from the response's bonuses field, and the position of a tapped row
            // indexes into it.
            mBalances = response.data.bonuses

            if (mBalances != null && mBalances!!.isNotEmpty()) {
                view.hideEmptyView()
                view.updateView(mBalances ?: ArrayList())
            } else {
                // The old rows go too, so a tap can't reach a row this list no longer has.
                view.updateView(ArrayList())
                view.showEmptyView()
            }

        }) { onGlobalError(it) }
    }

    override fun onBalanceClicked(position: Int) {
        mBalances?.let { view.openBalanceFragment(it[position]) }
    }
}
