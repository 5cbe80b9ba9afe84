/*
 * Row callbacks from ListAdapter: a company card and its heart.
 */
package ru.garnetix.migration.module.navigation.catalog

interface CompanyClickListener {
    fun onCompanyClicked(companyId: Int, name: String?)
    fun onFavoriteClicked(companyId: Int)
}
