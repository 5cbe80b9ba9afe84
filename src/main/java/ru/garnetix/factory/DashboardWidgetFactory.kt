package ru.garnetix.factory

import ru.garnetix.listener.dashboard.DashboardEvent
import ru.garnetix.migration.entity.retrofit.response.HomeResponse
import ru.garnetix.view.dashboard.BannersWidget
import ru.garnetix.view.dashboard.CategoriesWidget
import ru.garnetix.view.dashboard.CertificatesWidget
import ru.garnetix.view.dashboard.DashboardWidget
import ru.garnetix.view.dashboard.DealsWidget
import ru.garnetix.view.dashboard.ExamplesWidget
import ru.garnetix.view.dashboard.VipWidget

/**
 * Builds one widget per non-empty block of the home response, in the order the screen shows them.
 * init may run off the main thread; loadViews fills the widgets' lists and must run on it.
 */
class DashboardWidgetFactory(private val events: ArrayList<DashboardEvent>) {

    private var widgets: List<DashboardWidget> = emptyList()

    fun init(response: HomeResponse) {
        val data = response.data ?: return
        widgets = listOfNotNull(
            data.categories?.takeIf { it.isNotEmpty() }?.let { CategoriesWidget(events, it) },
            data.banners?.takeIf { it.isNotEmpty() }?.let { BannersWidget(events, it) },
            data.vip?.takeIf { it.isNotEmpty() }?.let { VipWidget(events, it) },
            data.deals?.takeIf { it.isNotEmpty() }?.let { DealsWidget(events, it) },
            data.examples?.takeIf { it.isNotEmpty() }?.let { ExamplesWidget(events, it) },
            data.certificates?.takeIf { it.isNotEmpty() }?.let { CertificatesWidget(events, it) }
        )
    }

    fun getLoadable(): List<DashboardWidget> = widgets

    fun loadViews() {
        widgets.forEach { it.load() }
    }
}
