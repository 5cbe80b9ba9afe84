/*
 * Shows example photos in list_item_example_grid cells, and the root view of that layout must be
 * an ImageView because binding casts it. Assigning items replaces the list and redraws every cell,
 * while addItems and clear change the current list in place.
 */
package ru.garnetix.adapter.dashboard

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import ru.garnetix.R
import ru.garnetix.listener.SimpleItemClickListener
import ru.garnetix.migration.entity.Example

/**
 * The grid of example photos; a tap reports the tapped view and its position.
 */
class ExamplesGridAdapter(private val listener: SimpleItemClickListener) : RecyclerView.Adapter<ExamplesGridAdapter.Holder>() {

    var items = ArrayList<Example>()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    fun addItems(examples: ArrayList<Example>) {
        val start = items.size
        // Changing the list in place skips the setter, so only the new range is announced: 8 items
        // plus 4 gives an insert of 4 at index 8.
        items.addAll(examples)
        notifyItemRangeInserted(start, examples.size)
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_example_grid, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        Glide.with(holder.itemView).load(items[position].image).into(holder.itemView as ImageView)
    }

    override fun getItemCount() = items.size

    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            // This listener is set once per holder, and the position is read at tap time.
            view.setOnClickListener { listener.onItemClick(it, bindingAdapterPosition) }
        }
    }
}
