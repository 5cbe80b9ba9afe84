/*
 * Loads the user's discounts on init, keeps them in mDiscounts, and pushes them to the view with
 * the empty view shown or hidden. onDiscountClicked indexes that same list, so it relies on the
 * adapter rows having come from it.
 */
package ru.garnetix.migration.module.navigation.more.discounts

import ru.garnetix.migration.common.core.BaseViewModel
import ru.garnetix.migration.entity.Discount

class DiscountsViewModel : BaseViewModel<DiscountsView>(), DiscountsVMInterface {

    private var mDiscounts: ArrayList<Discount> = arrayListOf()

    override fun init() {
        getView().showProgressBar()
        executeQuery(getRepository().loadUserDiscounts(), {
            if (it.isError) {
                onGlobalError(it.error)
            } else {
                getView().hideProgressBar()
                mDiscounts =
                    it.data.discounts ?: arrayListOf()
                if (mDiscounts.isNotEmpty()) {
                    getView().updateView(mDiscounts)
                    getView().hideEmptyView()
                } else {
                    // The old rows go too, so a tap can't reach a row this list no longer has.
                    getView().updateView(mDiscounts)
                    getView().showEmptyView()
                }
            }
        }, {
            onGlobalError(it)
        })
    }

    override fun onDiscountClicked(position: Int) {
        // The position comes from the adapter, which was last filled from mDiscounts, so it
        // indexes the same list.
        getView().openCompanyFragment(mDiscounts[position])
    }
}
