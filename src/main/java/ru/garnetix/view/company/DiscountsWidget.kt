/*
 * Fills a company-page block with deals: onCreateView inflates the layout and wires the strip's
 * adapter and more button to the listeners in events, and onBindView hands items to that adapter,
 * so onCreateView must run first.
 */
package ru.garnetix.view.company

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.adapter.discount.DealsCompanyListAdapter
import ru.garnetix.listener.SimpleItemClickListener
import ru.garnetix.listener.company.ItemClickListener
import ru.garnetix.listener.company.MoreClickListener
import ru.garnetix.migration.entity.Deal

/**
 * The company's deals in a horizontal strip; a deal opens the deal, more opens all deals of the company.
 */
class DiscountsWidget(context: Context) : CompanyWidget<Deal>(context) {

    private var adapter: DealsCompanyListAdapter? = null

    override val tag: Any?
        get() = tagName()

    override fun tagName(): String = "DiscountsWidget"

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?): View? {
        // With attachToRoot true and a container given, inflate returns the container, so the
        // lookups below search inside it.
        val view = inflater?.inflate(R.layout.view_company_discounts, container, true)
        adapter = DealsCompanyListAdapter(SimpleItemClickListener { _, position ->
            events?.forEach { if (it is ItemClickListener) it.onItemClicked(items[position].id, tagName()) }
        })
        view?.findViewById<RecyclerView>(R.id.discounts)?.also {
            it.isNestedScrollingEnabled = false
            it.adapter = adapter
        }
        view?.findViewById<View>(R.id.more_button)?.setOnClickListener {
            events?.forEach { if (it is MoreClickListener) it.onMoreClick(tagName()) }
        }
        return view
    }

    override fun onBindView() {
        // The button shows only while fewer deals are loaded than count, e.g. 5 of 12 shows it; it
        // is looked up in containerView.
        containerView?.findViewById<View>(R.id.more_button)?.visibility = if (items.size < count) View.VISIBLE else View.GONE
        setupCount()
        adapter?.setDiscounts(items)
    }

    override fun getTitle(): String = Garnetix.getStr(R.string.discounts)

    override fun initCallbacks() {}
}
