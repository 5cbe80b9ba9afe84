/*
 * Lists warning texts in plain rows. setItems swaps in the caller's list and redraws every row.
 */
package ru.garnetix.fragment.multientry.time

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ru.garnetix.R

/** The texts of the warnings an entry's holds came back with. */
class WarningAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var items = ArrayList<String>()

    /**
     * The list is held, not copied, so later changes to it show only after another setItems or
     * notify.
     */
    fun setItems(items: ArrayList<String>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.list_item_warning, parent, false)
        ) {}

    /**
     * The row layout's root must be a TextView.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as TextView).text = items[position]
    }

    override fun getItemCount() = items.size
}
