/*
 * Shows a paged list of group services as rows with an image, title, tags, worker images, duration
 * and price, and reports row taps and order-button taps to an ItemClickListener. Pages are
 * appended through addLoadedItems, which notifies only the inserted range, and clear empties
 * everything. One currency is shared by all rows and read at bind time. Each view holder wires its
 * click handlers once in init and looks up the item at click time by bindingAdapterPosition, so a
 * recycled holder reports the item it currently shows.
 */
package ru.garnetix.fragment.groupService.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.migration.entity.Currency
import ru.garnetix.migration.entity.groupservice.GroupService
import ru.garnetix.util.DateUtil

class GroupServiceAdapter(private val listener: ItemClickListener) : RecyclerView.Adapter<GroupServiceAdapter.GroupServiceVH>() {

    interface ItemClickListener {
        fun onItemClick(item: GroupService)
        fun onBtnOrderClick(item: GroupService)
    }

    /**
     * Backing list shared with the view holders, whose click handlers index it by
     * bindingAdapterPosition.
     */
    private val items: MutableList<GroupService> = mutableListOf()
    /**
     * While null, prices are shown with the ruble sign.
     */
    private var currency: Currency? = null

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): GroupServiceVH {
        val view = LayoutInflater
            .from(viewGroup.context)
            .inflate(R.layout.list_item_group_service, viewGroup, false)
        return GroupServiceVH(view)
    }

    override fun onBindViewHolder(groupServiceVH: GroupServiceVH, position: Int) {
        val groupService = items[position]
        groupServiceVH.bind(groupService)
    }

    override fun getItemCount(): Int = items.size

    fun addLoadedItems(newItems: List<GroupService>?) {
        newItems ?: return
        // The old size is the start of the inserted range, e.g. 20 items plus 10 new gives
        // notifyItemRangeInserted(20, 10). A null page leaves the list and the adapter untouched.
        val size = items.size
        items.addAll(newItems)
        notifyItemRangeInserted(size, newItems.size)
    }

    /**
     * Does not notify, so rows already bound keep the old symbol until they are bound again.
     */
    fun setCurrency(currency: Currency?) {
        this.currency = currency
    }

    /**
     * Returns the adapter's own list typed as read-only, so later appends and clear show through
     * the returned reference.
     */
    fun getItems(): List<GroupService> {
        return items
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    inner class GroupServiceVH(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val rvTags: RecyclerView = itemView.findViewById(R.id.tags)
        /**
         * A tap on a tag or on a worker image counts as a tap on the whole row.
         */
        private val tagAdapter = GroupServiceTagAdapter { _, _ ->
            listener.onItemClick(items[bindingAdapterPosition])
        }
        private val rvWorkers: RecyclerView = itemView.findViewById(R.id.rvWorkers)
        private val workerImageAdapter = GroupServiceWorkerImageAdapter { _, _ ->
            listener.onItemClick(items[bindingAdapterPosition])
        }
        private val btnOrder: TextView = itemView.findViewById(R.id.btnOrder)
        private val image: ImageView = itemView.findViewById(R.id.image)
        private val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        private val tvPrice: TextView = itemView.findViewById(R.id.tvPrice)
        private val tvDuration: TextView = itemView.findViewById(R.id.duration)
        private val disabled: TextView = itemView.findViewById(R.id.tvDisable)
        private val disabledBackground: View = itemView.findViewById(R.id.vDisableBackground)

        init {
            itemView.setOnClickListener {
                listener.onItemClick(items[bindingAdapterPosition])
            }

            rvTags.adapter = tagAdapter
            rvWorkers.adapter = workerImageAdapter
            rvWorkers.addItemDecoration(GroupServiceItemDecoration())
            rvWorkers.layoutManager = LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, true).apply {
                stackFromEnd = true
            }

            btnOrder.findViewById<View>(R.id.btnOrder).setOnClickListener {
                listener.onBtnOrderClick(items[bindingAdapterPosition])
            }
        }

        /**
         * Every view is set from the item, so a recycled holder keeps nothing from its previous
         * row.
         */
        fun bind(item: GroupService) {
            Glide.with(itemView)
                .load(item.image)
                .apply(
                    RequestOptions()
                        .transforms(
                            CenterCrop(),
                            RoundedCorners(Garnetix.getDimen(R.dimen.margin_4dp))
                        )
                )
                .into(image)
            tvTitle.text = item.name
            tagAdapter.setAll(item.tags)
            workerImageAdapter.setItems(item.workers)
            // A disabled item shows the overlay text and background and hides the order button.
            disabled.isVisible = item.disable
            disabledBackground.isVisible = item.disable
            btnOrder.isGone = item.disable

            tvDuration.text = DateUtil.getUiTime(item.duration, true)
            // With costFloating the from_ot string is prefixed, e.g. cost 500 gives that word, a
            // space and "500"; otherwise just "500".
            val cost = if (item.costFloating) Garnetix.getStr(R.string.from_ot) + " " + item.cost else item.cost.toString()
            // Appends the currency abbreviation or "₽", e.g. "500 ₽" when no currency is set.
            tvPrice.text = "$cost ${if (currency == null) "₽" else currency!!.abbr}"
        }
    }
}
