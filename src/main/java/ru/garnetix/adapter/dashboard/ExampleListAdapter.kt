/*
 * Binds Example objects into list_item_example rows, loading the company icon and main photo with
 * Glide and writing the name and a favorites line. The list is replaced by setItems, grown by
 * addItems, shrunk by remove and emptied by clear, each with the matching RecyclerView
 * notification. setCompany only sets a flag that later binds read.
 */
package ru.garnetix.adapter.dashboard

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import ru.garnetix.R
import ru.garnetix.listener.SimpleItemClickListener
import ru.garnetix.migration.entity.Example

/**
 * The list of examples: the company, the photo, the likes and a book button. Taps on favorites_count, company_area and entry_button report the view and position.
 */
class ExampleListAdapter(private val listener: SimpleItemClickListener) : RecyclerView.Adapter<ExampleListAdapter.Holder>() {

    private var items = ArrayList<Example>()
    private var company = false

    fun setItems(examples: ArrayList<Example>) {
        // The caller's list itself is kept, not a copy, so addItems, remove and clear also change
        // that list.
        items = examples
        notifyDataSetChanged()
    }

    fun addItems(examples: ArrayList<Example>) {
        val start = items.size
        items.addAll(examples)
        // Only the appended range is announced: 10 rows plus 5 new ones report an insert of 5
        // items at index 10.
        notifyItemRangeInserted(start, examples.size)
    }

    fun remove(position: Int) {
        items.removeAt(position)
        notifyItemRemoved(position)
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    fun setCompany(company: Boolean) {
        // There is no notify here, so rows already bound keep their icon state until they are
        // rebound.
        this.company = company
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_example, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val example = items[position]
        val view = holder.itemView
        // Inside one company every row has the same company, so only its name is kept.
        view.findViewById<ImageView>(R.id.company_icon).visibility = if (company) View.GONE else View.VISIBLE
        Glide.with(view).load(example.companyIcon).into(view.findViewById<ImageView>(R.id.company_icon))
        Glide.with(view).load(example.image).into(view.findViewById<ImageView>(R.id.image))
        view.findViewById<TextView>(R.id.company_name).text = example.companyName
        // One of two marker characters, picked by isFavorite, then a space and the count: a
        // non-favorite with 12 likes shows the second marker followed by " 12".
        view.findViewById<TextView>(R.id.favorites_count).text =
            (if (example.isFavorite) "\u2665 " else "\u2661 ") + example.favoritesCount
    }

    override fun getItemCount() = items.size

    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            // Listeners are attached once per holder, and the position is read at tap time.
            for (id in intArrayOf(R.id.favorites_count, R.id.company_area, R.id.entry_button)) {
                view.findViewById<View>(id).setOnClickListener { listener.onItemClick(it, bindingAdapterPosition) }
            }
        }
    }
}
