/*
 * What the bonus screen does for its view model: toggle the empty message, show the cards, open a
 * card's operations, and show the booking dialog for a company.
 */
package ru.garnetix.migration.module.navigation.more.bonuses

import ru.garnetix.migration.common.core.BaseView
import ru.garnetix.migration.entity.company.CompanyInfo
import ru.garnetix.migration.entity.retrofit.response.UserBonusesResponse

interface BonusesView : BaseView {

    fun showEmptyView()

    fun hideEmptyView()

    fun updateView(items: List<UserBonusesResponse.Bonuses>)

    fun openOperationsFragment(bonuses: UserBonusesResponse.Bonuses)

    fun showEntryDialog(companyInfo: CompanyInfo)
}
