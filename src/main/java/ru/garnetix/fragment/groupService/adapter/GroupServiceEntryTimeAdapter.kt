/*
 * Lists Booking sessions with a checkbox and keeps the chosen session ids, which callers read as a
 * copy and replace through setSelectedItemIds. Each row is built from the booking and the current
 * currency. A tap toggles the id, redraws that row and then calls the listener with the view and
 * position.
 */
package ru.garnetix.fragment.groupService.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.migration.entity.Currency
import ru.garnetix.migration.entity.groupservice.Booking

/**
 * The sessions of one row: time, places left and price. A tap selects or unselects a session
 * that still has places, then tells the listener.
 */
class GroupServiceEntryTimeAdapter : RecyclerView.Adapter<GroupServiceEntryTimeAdapter.TimeVH>() {

    private var items: List<Booking> = ArrayList()
    /**
     * Holds ids, not positions, so a choice survives a new item list whose sessions keep their
     * ids.
     */
    private var selectedItemIds = ArrayList<String>()
    private var currency: Currency? = null
    private var listener: ((View, Int) -> Unit)? = null

    fun setListener(listener: (View, Int) -> Unit) {
        this.listener = listener
    }

    /**
     * A copy, so callers can't change the selection behind the adapter.
     */
    fun getSelectedItemIds(): ArrayList<String> = ArrayList(selectedItemIds)

    fun setSelectedItemIds(ids: ArrayList<String>) {
        // The passed list is kept itself, so whoever handed it in shares the selection with this
        // adapter.
        selectedItemIds = ids
        notifyDataSetChanged()
    }

    fun setCurrency(currency: Currency?) {
        // No notify here, so set the currency before setItems for prices to use it.
        this.currency = currency
    }

    fun setItems(items: List<Booking>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        TimeVH(LayoutInflater.from(parent.context).inflate(R.layout.list_item_group_service_entry_time, parent, false))

    override fun onBindViewHolder(holder: TimeVH, position: Int) {
        val item = items[position]
        // "yyyy-MM-dd HH:mm..." gives the "HH:mm-HH:mm" of the session.
        holder.time.text = "${item.time.substringAfter(' ').take(5)}-${item.timeTo.substringAfter(' ').take(5)}"
        // Example: max 12 with 9 clients shows 3 left. The text is set even when the line is
        // hidden just below.
        holder.leftPlaces.text = Garnetix.getStr(R.string.left_places, item.max - item.clientCount)
        holder.leftPlaces.visibility = if (item.limitless()) View.GONE else View.VISIBLE
        // The cost is truncated, so 499.9 shows as 499. No cost shows 0, and with no currency the
        // ruble sign is used.
        holder.price.text = "${item.cost?.toInt() ?: 0} ${currency?.abbr ?: "₽"}"
        holder.selected.isChecked = selectedItemIds.contains(item.id)
    }

    override fun getItemCount() = items.size

    inner class TimeVH(view: View) : RecyclerView.ViewHolder(view) {
        val selected: CheckBox = view.findViewById(R.id.cbSelected)
        val time: TextView = view.findViewById(R.id.tvTime)
        val leftPlaces: TextView = view.findViewById(R.id.tvLeftPlaces)
        val price: TextView = view.findViewById(R.id.tvPrice)

        init {
            view.setOnClickListener {
                val position = bindingAdapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                val item = items[position]
                // remove returns false when the id was not chosen, so one tap both unchooses and
                // chooses.
                if (!selectedItemIds.remove(item.id)) {
                    // A full session cannot be chosen.
                    if (!item.limitless() && item.max - item.clientCount <= 0) return@setOnClickListener
                    selectedItemIds.add(item.id)
                }
                notifyItemChanged(position)
                // The listener runs after the change, so getSelectedItemIds called there already
                // sees the new state.
                listener?.invoke(it, position)
            }
        }
    }
}
