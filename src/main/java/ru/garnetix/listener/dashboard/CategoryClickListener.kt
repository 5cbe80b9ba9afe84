/*
 * Gets the tapped Category; widgets find it by its DashboardEvent type.
 */
package ru.garnetix.listener.dashboard

import ru.garnetix.migration.entity.Category

interface CategoryClickListener : DashboardEvent {
    fun onCategoryClicked(category: Category)
}
