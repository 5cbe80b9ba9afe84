/*
 * Lists service groups, each row showing a title and a nested list of booking times drawn by its
 * own GroupServiceEntryTimeAdapter. Every nested adapter is handed the outer selectedItemIds list
 * when its holder is created. Any selection change in a nested list is reported to callback with
 * the full list of selected ids. setItems and setCurrency feed the rows, and the currency reaches
 * a nested adapter when its row is bound.
 */
package ru.garnetix.fragment.groupService.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ru.garnetix.R
import ru.garnetix.migration.entity.Currency
import ru.garnetix.migration.entity.groupservice.ServiceBooking

/**
 * The callback may be null or replaced at any time; each nested selection event reads it at that
 * moment.
 */
class GroupServiceEntryAdapter(var callback: ItemClickListener? = null) :
    RecyclerView.Adapter<GroupServiceEntryAdapter.EntryVH>() {

    /**
     * Changing the contents of this list is what the nested adapters share. Assigning a new list
     * only affects rows created afterwards.
     */
    var selectedItemIds: ArrayList<String> = ArrayList()
    private var items: List<ServiceBooking> = ArrayList()
    private var currency: Currency? = null

    fun setCurrency(currency: Currency?) {
        this.currency = currency
    }

    /**
     * A null list is shown as empty, and all rows are redrawn.
     */
    fun setItems(items: List<ServiceBooking>?) {
        this.items = items ?: ArrayList()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EntryVH {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_group_service_entry, parent, false)
        return EntryVH(view)
    }

    override fun onBindViewHolder(holder: EntryVH, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class EntryVH(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val tvTitle: TextView = itemView.findViewById(R.id.title)
        /**
         * Each row has its own time adapter; all of them share one list of selected ids, so the
         * callback gets the ids selected on every row.
         */
        private val entryTimeAdapter = GroupServiceEntryTimeAdapter()

        init {
            val rvEntryTime = itemView.findViewById<RecyclerView>(R.id.rvEntryTime)
            // Both listener arguments are ignored; the whole current selection is sent instead.
            entryTimeAdapter.setListener { _, _ ->
                val selectedItemIds = entryTimeAdapter.getSelectedItemIds()
                callback?.onServiceBookingClick(selectedItemIds)
            }
            // The list itself, not a copy: later assignments to selectedItemIds don't reach
            // holders that already exist.
            entryTimeAdapter.setSelectedItemIds(this@GroupServiceEntryAdapter.selectedItemIds)
            rvEntryTime.adapter = entryTimeAdapter
        }

        /**
         * The currency is pushed again on every bind, so a recycled row picks up a currency set
         * after it was created.
         */
        fun bind(item: ServiceBooking) {
            tvTitle.text = item.name
            entryTimeAdapter.setCurrency(currency)
            // A group with null bookings shows an empty time list.
            entryTimeAdapter.setItems(item.bookings ?: ArrayList())
        }
    }

    interface ItemClickListener {
        fun onServiceBookingClick(selectedItemIds: java.util.ArrayList<String>)
    }
}
