package ru.garnetix.view.dashboard

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ru.garnetix.R
import ru.garnetix.listener.dashboard.DashboardEvent

/**
 * One block of the home screen: a title, an optional "all" button and a list. The data is set when
 * the widget is built; load() hands it to the list's adapter on the main thread.
 */
abstract class DashboardWidget(val events: List<DashboardEvent>) {

    open val layout: Int = R.layout.view_dashboard_widget

    @get:StringRes
    abstract val title: Int

    /** Whether the list scrolls sideways. */
    open val horizontal = true

    abstract val adapter: RecyclerView.Adapter<*>

    /** Called when the "all" button is tapped; null hides the button. */
    open val more: (() -> Unit)? = null

    abstract fun load()

    open fun onActivityResult(requestCode: Int, data: Intent?) {}

    fun bind(view: View) {
        view.findViewById<TextView>(R.id.title).setText(title)
        val more = more
        view.findViewById<View>(R.id.more_button).apply {
            visibility = if (more == null) View.GONE else View.VISIBLE
            setOnClickListener { more?.invoke() }
        }
        view.findViewById<RecyclerView>(R.id.list).apply {
            layoutManager = LinearLayoutManager(view.context, if (horizontal) RecyclerView.HORIZONTAL else RecyclerView.VERTICAL, false)
            adapter = this@DashboardWidget.adapter
        }
    }

    inline fun <reified T : DashboardEvent> event(): T? = events.firstOrNull { it is T } as T?

    /** A list of simple rows: each row is the layout's root, filled by [fill] and tapped into [click]. */
    class RowAdapter<T>(
        private val layout: Int,
        private val fill: (View, T) -> Unit,
        private val click: (T) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var items: List<T> = emptyList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(android.view.LayoutInflater.from(parent.context).inflate(layout, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            fill(holder.itemView, item)
            holder.itemView.setOnClickListener { click(item) }
        }

        override fun getItemCount() = items.size
    }
}
