/*
 * What the discount screen does: show the discounts, open the company behind one, and show or hide
 * the empty-list message.
 */
package ru.garnetix.migration.module.navigation.more.discounts

import ru.garnetix.migration.common.core.BaseView
import ru.garnetix.migration.entity.Discount

interface DiscountsView : BaseView {

    fun updateView(discounts: List<Discount>)

    fun openCompanyFragment(discount: Discount)

    fun showEmptyView()

    fun hideEmptyView()
}
