/*
 * What the balance screen does: show the balances, open one of them, and show or hide the
 * empty-list message.
 */
package ru.garnetix.migration.module.navigation.more.balance

import ru.garnetix.migration.common.core.BaseView
import ru.garnetix.migration.entity.Balance

interface BalanceView : BaseView {

    fun updateView(items: List<Balance>)

    fun openBalanceFragment(balance: Balance)

    fun showEmptyView()

    fun hideEmptyView()
}
