/*
 * What the cluster sheet's logic asks of its screen: open a company, report a page's size, chat,
 * booking or route.
 */
package ru.garnetix.migration.module.navigation.catalog.map.cluster

import ru.garnetix.migration.common.core.BaseView
import ru.garnetix.migration.entity.Company
import ru.garnetix.migration.entity.company.CompanyInfo

interface ClusterView : BaseView {
    fun showCompany(company: CompanyInfo)
    fun updatePaging(count: Int)
    fun showChat(company: Company)
    fun showBookingDialog(company: Company)
    fun route(company: Company)
}
