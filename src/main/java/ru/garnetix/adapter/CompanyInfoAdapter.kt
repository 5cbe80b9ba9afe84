/*
 * Shows the company page as a vertical list of widgets, each putting its own view into a shared
 * row container. setItems swaps the list; onBindViewHolder builds a widget's view and callbacks
 * once, then only rebinds. Activity results go to every widget, and each widget decides whether
 * the request code is its own.
 */
package ru.garnetix.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.garnetix.R
import ru.garnetix.view.company.CompanyWidget

/**
 * Shows the company page's widgets, one row each.
 */
class CompanyInfoAdapter : RecyclerView.Adapter<CompanyInfoAdapter.WidgetHolder>() {

    /**
     * Held by reference: setItems stores the caller's list without copying it.
     */
    private var items: ArrayList<CompanyWidget<*>> = ArrayList()

    fun setItems(items: ArrayList<CompanyWidget<*>>) {
        this.items = items
        notifyDataSetChanged()
    }

    /** Hands a result (8, 88, ...) to every widget. */
    fun performActivityResult(requestCode: Int, data: Intent?) {
        // Every widget gets every result, so a widget must ignore request codes that are not its
        // own.
        items.forEach { it.onActivityResult(requestCode, data) }
    }

    // One view type per position, so a row is only reused for the widget at the same place.
    override fun getItemViewType(position: Int): Int = position

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WidgetHolder =
        WidgetHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_company_widget, parent, false) as FrameLayout)

    override fun onBindViewHolder(holder: WidgetHolder, position: Int) {
        val widget = items[position]
        // A row rebound to the same widget keeps its view; a different widget clears the container
        // and builds its view afresh.
        if (holder.widget !== widget) {
            holder.container.removeAllViews()
            // containerView is set before initCallbacks, so the callbacks can find views inside
            // it.
            widget.containerView = widget.onCreateView(LayoutInflater.from(holder.container.context), holder.container)
            widget.initCallbacks()
            holder.widget = widget
        }
        // The title is optional: a widget view without an R.id.title view is left as it is.
        widget.containerView?.findViewById<TextView>(R.id.title)?.text = widget.getTitle()
        widget.onBindView()
    }

    class WidgetHolder(val container: FrameLayout) : RecyclerView.ViewHolder(container) {
        var widget: CompanyWidget<*>? = null
    }
}
