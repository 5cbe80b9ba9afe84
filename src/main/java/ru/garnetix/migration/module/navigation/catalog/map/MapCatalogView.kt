/*
 * Callbacks the map catalog's logic uses: show the filter, restart loading, or open a sheet for
 * one company or a cluster's companies.
 */
package ru.garnetix.migration.module.navigation.catalog.map

import ru.garnetix.migration.common.core.BaseView
import ru.garnetix.migration.entity.Category
import ru.garnetix.migration.entity.Company
import ru.garnetix.migration.entity.Filter
import ru.garnetix.migration.entity.company.CompanyInfo

interface MapCatalogView : BaseView {
    fun showFilter(filter: Filter, category: Category?)
    fun invalidate()
    /**
     * list holds the loaded companies; companies holds every id of the cluster.
     */
    fun showCompaniesDialog(list: ArrayList<Company>, companies: List<Int>)
    fun showCompanyDialog(data: CompanyInfo)
}
