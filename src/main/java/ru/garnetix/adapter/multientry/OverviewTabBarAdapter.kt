/*
 * Renders one text tab per JournalDay and colors the tab at the selected index with the accent
 * color and the rest gray. A click first moves the selection, which redraws every tab, and then
 * reports the index to the listener, so the highlight has already moved when the listener runs.
 */
package ru.garnetix.adapter.multientry

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.listener.SimpleItemClickListener
import ru.garnetix.migration.entity.JournalDay
import ru.garnetix.util.DateUtil

/** The day tabs of a JournalTabBar; a tab click reports its index. */
class OverviewTabBarAdapter(private val listener: SimpleItemClickListener) :
    RecyclerView.Adapter<OverviewTabBarAdapter.TabHolder>() {

    private var days = ArrayList<JournalDay>()
    /**
     * Index of the highlighted tab, 0 until setSelected is called; an index past the end
     * highlights no tab.
     */
    private var selected = 0

    fun setTabDays(days: ArrayList<JournalDay>) {
        this.days = days
        notifyDataSetChanged()
    }

    fun setSelected(position: Int) {
        selected = position
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        TabHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_tab_day, parent, false))

    override fun onBindViewHolder(holder: TabHolder, position: Int) {
        val millis = days[position].cal.timeInMillis
        // The text is split onto two lines at ", ", so a result such as "Mon, 5" shows "Mon" above
        // "5".
        holder.text.text = DateUtil.formatDay(millis).replace(", ", "\n")
        holder.text.setTextColor(Garnetix.getClr(if (position == selected) R.color.colorAccent else R.color.gray_tertiary))
    }

    override fun getItemCount() = days.size

    inner class TabHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.tab_day)

        init {
            view.setOnClickListener { v ->
                setSelected(bindingAdapterPosition)
                listener.onItemClick(v, bindingAdapterPosition)
            }
        }
    }
}
