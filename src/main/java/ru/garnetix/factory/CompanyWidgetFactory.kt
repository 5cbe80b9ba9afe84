/*
 * Turns a CompanyInfo into an ordered list of page widgets. Each optional block is added only when
 * present and non-empty. Each widget's count comes either from a server total on the company or
 * from the list's own size, depending on the block. After all widgets are built, the events list
 * given to the constructor is assigned to each of them.
 */
package ru.garnetix.factory

import ru.garnetix.listener.dashboard.DashboardEvent
import ru.garnetix.migration.common.core.BaseActivity
import ru.garnetix.migration.entity.company.CompanyInfo
import ru.garnetix.view.company.CertificatesWidget
import ru.garnetix.view.company.CompanyWidget
import ru.garnetix.view.company.DescriptionWidget
import ru.garnetix.view.company.DiscountsWidget
import ru.garnetix.view.company.ExamplesWidget
import ru.garnetix.view.company.GroupServicesWidget
import ru.garnetix.view.company.InteriorWidget
import ru.garnetix.view.company.ReviewsWidget
import ru.garnetix.view.company.ServicesWidget
import ru.garnetix.view.company.WorkersWidget

/**
 * Builds the company page's widgets: one per block the company has, in page order. The reviews
 * block is always there, so a first review can be written. Every widget gets the page's listeners.
 * Widgets hold the company's own lists, so what they change (an added review) stays with the company.
 */
class CompanyWidgetFactory(private val events: ArrayList<DashboardEvent>) {

    fun createWidgets(company: CompanyInfo, context: BaseActivity): ArrayList<CompanyWidget<*>> {
        val widgets = ArrayList<CompanyWidget<*>>()
        // Whitespace-only descriptions count as missing.
        company.description?.takeIf { it.isNotBlank() }?.let {
            widgets.add(DescriptionWidget(context).apply { setDescription(it) })
        }
        // count is the services' own total, which can differ from the number of items in the list.
        company.services?.takeIf { it.list.isNotEmpty() }?.let {
            widgets.add(ServicesWidget(context).apply {
                items = it.list
                count = it.count
                setCurrency(company.currency)
            })
        }
        company.workers?.takeIf { it.isNotEmpty() }?.let {
            widgets.add(WorkersWidget(context).apply { items = it; count = it.size })
        }
        // Needs both the enabled flag and a non-empty list. The count comes from
        // groupServicesCount, not the list size.
        company.groupServices?.takeIf { company.isGroupServicesEnabled && it.isNotEmpty() }?.let {
            widgets.add(GroupServicesWidget(context).apply {
                items = it
                count = company.groupServicesCount
                setCurrency(company.currency)
            })
        }
        widgets.add(ReviewsWidget(context).apply {
            // A null reviews list is replaced by a new empty one stored on the company, so a
            // second call hands out that same list.
            items = company.reviews ?: ArrayList<ru.garnetix.migration.entity.Review>().also { company.reviews = it }
            // The count first: setRating takes it.
            count = company.ratingCount
            setRating(company.rating)
        })
        company.interior?.takeIf { it.isNotEmpty() }?.let {
            widgets.add(InteriorWidget(context).apply { items = it; count = it.size })
        }
        company.examples?.takeIf { it.isNotEmpty() }?.let {
            // The count comes from examplesCount, not the list size, as with services.
            widgets.add(ExamplesWidget(context).apply { items = it; count = company.examplesCount })
        }
        company.certificates?.takeIf { it.isNotEmpty() }?.let {
            widgets.add(CertificatesWidget(context).apply {
                items = it
                count = it.size
                setCurrency(company.currency)
            })
        }
        company.deals?.takeIf { it.isNotEmpty() }?.let {
            widgets.add(DiscountsWidget(context).apply { items = it; count = it.size })
        }
        widgets.forEach { it.events = events }
        return widgets
    }
}
