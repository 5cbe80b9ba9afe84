package ru.garnetix.adapter.dashboard

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ru.garnetix.view.dashboard.DashboardWidget

/**
 * The home screen's list: one row per widget, each with its own layout.
 */
class DashboardAdapter : RecyclerView.Adapter<DashboardAdapter.Holder>() {

    private val items = ArrayList<DashboardWidget>()
    private val main = Handler(Looper.getMainLooper())

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    /**
     * Callers may add from a worker thread; the row joins the list on the main thread. A block that
     * is on screen already (an earlier load of the same screen) is replaced in its place.
     */
    fun add(item: DashboardWidget) {
        main.post {
            val same = items.indexOfFirst { it.javaClass == item.javaClass }
            if (same >= 0) {
                items[same] = item
                notifyItemChanged(same)
            } else {
                items.add(item)
                notifyItemInserted(items.size - 1)
            }
        }
    }

    fun performActivityResult(requestCode: Int, data: Intent?) {
        items.forEach { it.onActivityResult(requestCode, data) }
    }

    override fun getItemViewType(position: Int) = position

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(items[viewType].layout, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        items[position].bind(holder.itemView)
    }

    override fun getItemCount() = items.size

    class Holder(view: View) : RecyclerView.ViewHolder(view)
}
