/*
 * Callbacks CatalogViewModel drives: navigation, the size of each loaded page, and invalidate as
 * its way to ask for a reload.
 */
package ru.garnetix.migration.module.navigation.catalog

import ru.garnetix.migration.common.core.BaseView
import ru.garnetix.migration.entity.Category
import ru.garnetix.migration.entity.Filter

interface CatalogView : BaseView {
    fun openCompany(companyId: Int, name: String?)
    fun updatePaging(count: Int)
    fun openFilter(filter: Filter, category: Category?)
    fun openMap(filter: Filter, category: Category?)
    fun openCity()
    fun invalidate()
}
