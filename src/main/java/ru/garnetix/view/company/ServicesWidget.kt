/*
 * Shows a company's services in a list embedded in the company screen, with a title, an item count
 * and a more button. onCreateView sets up the list and adapter, routing both service taps and info
 * taps to every ItemClickListener in events with the service id and this widget's tag. onBindView
 * then pushes the title, currency and items into the views.
 */
package ru.garnetix.view.company

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.adapter.services.StickyServicesAdapter
import ru.garnetix.fragment.service.ServicesFragment
import ru.garnetix.listener.company.ItemClickListener
import ru.garnetix.listener.company.MoreClickListener
import ru.garnetix.migration.entity.Currency
import ru.garnetix.migration.entity.Service

class ServicesWidget(context: Context) : CompanyWidget<Service>(context) {

    private var adapter: StickyServicesAdapter? = null

    private var currency: Currency? = null

    private var title: String? = null

    override val tag: String get() {
        return "ServicesWidget"
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?): View? {
        val bind = inflater?.inflate(R.layout.view_company_services, container, true)
        val recycler: RecyclerView? = bind?.findViewById(net.garnetix.promnem.R.id.services)

        // Nested scrolling is off so the list moves with the enclosing page instead of scrolling
        // on its own.
        recycler?.isNestedScrollingEnabled = false

        adapter = StickyServicesAdapter(object : ServicesFragment.OnServiceClickListener {
            override fun onServicesClicked(service: Service) {
                events?.forEach {
                    if (it is ItemClickListener) {
                        it.onItemClicked(service.id, tag)
                    }
                }
            }

            override fun onInfoClicked(item: Service) {
                events?.forEach {
                    if (it is ItemClickListener) {
                        it.onItemClicked(item.id, tag)
                    }
                }
            }

        })

        recycler?.adapter = adapter
        return bind
    }

    override fun onBindView() {
        containerView?.findViewById<TextView?>(R.id.title)?.text = getTitle()
        // The more button appears only when fewer items are loaded than count: 5 of 12 shows it,
        // 12 of 12 hides it.
        containerView?.findViewById<View?>(R.id.more_button)?.visibility = if (items.size < count) View.VISIBLE else View.GONE
        setupCount()

        containerView?.findViewById<View?>(R.id.more_button)?.setOnClickListener {
            events?.forEach {
                if (it is MoreClickListener) {
                    it.onMoreClick(tag)
                }
            }
        }
        // Currency is applied here, so a setCurrency call takes effect on the next bind.
        adapter?.setCurrency(currency)
        adapter?.setAll(items)
    }

    override fun initCallbacks() {}

    override fun getTitle(): String {
        // Falls back to the services string when no title is set.
        return title ?: Garnetix.getStr(R.string.services)
    }

    fun setCurrency(currency: Currency?) {
        this.currency = currency;
    }
}
