/*
 * Shows tag strings, one TextView row each, and passes taps to the constructor's callback. setAll
 * replaces the contents with a copy of the given list; null empties it.
 */
package ru.garnetix.fragment.groupService.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.garnetix.R

/**
 * The tags of a group service; a tap reports the tag view and its position among the tags.
 */
class GroupServiceTagAdapter(private val click: (View, Int) -> Unit) :
    RecyclerView.Adapter<GroupServiceTagAdapter.TagVH>() {

    private val items = ArrayList<String>()

    fun setAll(tags: List<String>?) {
        items.clear()
        items.addAll(tags ?: emptyList())
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        TagVH(LayoutInflater.from(parent.context).inflate(R.layout.list_item_group_service_tag, parent, false))

    override fun onBindViewHolder(holder: TagVH, position: Int) {
        (holder.itemView as TextView).text = items[position]
    }

    override fun getItemCount() = items.size

    inner class TagVH(view: View) : RecyclerView.ViewHolder(view) {
        init {
            // The callback gets the position at tap time, which can be RecyclerView.NO_POSITION
            // for a row being removed.
            view.setOnClickListener { click(it, bindingAdapterPosition) }
        }
    }
}
