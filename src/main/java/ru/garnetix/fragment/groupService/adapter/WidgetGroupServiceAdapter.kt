/*
 * Shows group services as widget rows with an image, name, duration, price, worker images and
 * tags. Every tap, whether on the row, the record button, a worker image or a tag, goes to one
 * SimpleItemClickListener as the tapped view plus the row's position. setAll replaces the whole
 * list and redraws all rows. The currency is set separately without notifying and is read when
 * each row is bound.
 */
package ru.garnetix.fragment.groupService.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.isInvisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.listener.SimpleItemClickListener
import ru.garnetix.migration.entity.Currency
import ru.garnetix.migration.entity.groupservice.GroupService
import ru.garnetix.util.DateUtil

class WidgetGroupServiceAdapter(private val listener: SimpleItemClickListener) : RecyclerView.Adapter<WidgetGroupServiceAdapter.GroupServiceVH>() {

    private val items: MutableList<GroupService> = mutableListOf()
    private var currency: Currency? = null

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): GroupServiceVH {
        val view = LayoutInflater
            .from(viewGroup.context)
            .inflate(R.layout.list_item_widget_group_services, viewGroup, false)
        return GroupServiceVH(view)
    }

    override fun onBindViewHolder(groupServiceVH: GroupServiceVH, position: Int) {
        val groupService = items[position]
        groupServiceVH.bind(groupService)
    }

    override fun getItemCount(): Int = items.size

    /**
     * Clearing first makes the list hold exactly the latest items, with no duplicates from a
     * previous call; notifyDataSetChanged then rebinds every row.
     */
    fun setAll(latest: List<GroupService>) {
        items.clear()
        items.addAll(latest)
        notifyDataSetChanged()
    }

    fun setCurrency(currency: Currency?) {
        this.currency = currency
    }

    inner class GroupServiceVH(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Assigned in bind, which runs before the tag list needs it.
         */
        private lateinit var tagAdapter: GroupServiceTagAdapter
        private val rvTags: RecyclerView = itemView.findViewById(R.id.tags)
        private val rvWorkers: RecyclerView = itemView.findViewById(R.id.rvWorkers)
        private val tvName: TextView = itemView.findViewById(R.id.tvTitle)
        private val image: ImageView = itemView.findViewById(R.id.image)
        private val tvPrice: TextView = itemView.findViewById(R.id.tvPrice)
        private val tvDuration: TextView = itemView.findViewById(R.id.duration)

        init {
            itemView.setOnClickListener {
                listener.onItemClick(it, bindingAdapterPosition)
            }
            // The record button reports through the same callback as the row, and the listener
            // tells them apart by the view passed in.
            itemView.findViewById<View>(R.id.btnRecord).setOnClickListener {
                listener.onItemClick(it, bindingAdapterPosition)
            }

            // Decoration and layout manager are set once per holder, so rebinding does not stack
            // extra decorations.
            rvWorkers.addItemDecoration(WidgetGroupServiceItemDecoration())
            rvWorkers.layoutManager = LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, true).apply {
                stackFromEnd = true
            }

            // A worker image click passes this row's position, as the listener reads it.
            rvWorkers.adapter = GroupServiceWorkerImageAdapter { view, _ ->
                listener.onItemClick(view, bindingAdapterPosition)
            }
        }

        /**
         * Glide is tied to itemView, so the load follows that view's lifecycle.
         */
        fun bind(groupService: GroupService) {
            Glide.with(itemView)
                .load(groupService.image)
                .apply(
                    RequestOptions()
                        .transforms(
                            CenterCrop(),
                            RoundedCorners(Garnetix.getDimen(R.dimen.margin_12dp))
                        )
                )
                .into(image)

            tvName.text = groupService.name
            tvDuration.text = DateUtil.getUiTime(groupService.duration, true)
            // A null worker list hides the strip but keeps its space; setItems still receives the
            // null.
            rvWorkers.isInvisible = groupService.workers == null
            (rvWorkers.adapter as GroupServiceWorkerImageAdapter).setItems(groupService.workers)
            val cost = if (groupService.costFloating) Garnetix.getStr(R.string.from_ot) + " " + groupService.cost
            else groupService.cost.toString()
            // Falls back to "₽" when no currency is set, e.g. a fixed cost of 500 gives "500 ₽".
            tvPrice.text = "$cost ${currency?.abbr ?: "₽"}"
            // A new tag adapter is created on every bind; a tag click reports this row's position.
            tagAdapter = GroupServiceTagAdapter { view, _ ->
                listener.onItemClick(view, bindingAdapterPosition)
            }
            tagAdapter.setAll(groupService.tags)

            // Attaching the new adapter replaces the one from this holder's previous bind.
            rvTags.adapter = tagAdapter
        }
    }
}
