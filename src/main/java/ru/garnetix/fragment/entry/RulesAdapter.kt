/*
 * Binds a list of strings to rows inflated from list_item_rule, one text per row.
 */
package ru.garnetix.fragment.entry

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.garnetix.R

/**
 * The rules (conditions) of an entry, one text a row.
 */
class RulesAdapter : RecyclerView.Adapter<RulesAdapter.RuleVH>() {

    private var items: ArrayList<String> = ArrayList()

    fun setItems(items: ArrayList<String>) {
        // Keeps the caller's list itself, not a copy; later changes to it show only after another
        // notify.
        this.items = items
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        RuleVH(LayoutInflater.from(parent.context).inflate(R.layout.list_item_rule, parent, false))

    override fun onBindViewHolder(holder: RuleVH, position: Int) {
        (holder.itemView as TextView).text = items[position]
    }

    override fun getItemCount() = items.size

    class RuleVH(view: View) : RecyclerView.ViewHolder(view)
}
