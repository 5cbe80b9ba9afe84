/*
 * Shows a company's deals as compact cards with the deal icon, end date, view count, a tinted
 * discount badge and the deal name, inflated from the pager item layout. It follows the same
 * DiscountsAdapter contract as DealAdapter: setDiscounts swaps in the caller's list and
 * addDiscounts appends to the current one, and both redraw every card. Taps report the view and
 * the adapter position to the constructor's listener.
 */
package ru.garnetix.adapter.discount

import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.listener.SimpleItemClickListener
import ru.garnetix.migration.common.BaseViewHolder
import ru.garnetix.migration.entity.Deal
import ru.garnetix.view.RoundedImageView

class DealsCompanyListAdapter(private val listener: SimpleItemClickListener) : RecyclerView.Adapter<BaseViewHolder>(), DiscountsAdapter {

    inner class DiscountHolder(private val containerView: View) : BaseViewHolder(containerView) {
        init {
            // The position is looked up at tap time, so it matches whatever row the recycled
            // holder now shows.
            itemView.setOnClickListener { listener.onItemClick(it, adapterPosition) }
        }

        override fun render(pos: Int) {
            // Reads adapterPosition rather than the pos argument.
            val deal = discounts[adapterPosition]

            // No Glide transformation is applied, and the image is placed as loaded into the
            // RoundedImageView.
            Glide.with(containerView)
                    .load(deal.icon)
                    .apply(RequestOptions.noTransformation())
                    .into(containerView.findViewById<RoundedImageView>(R.id.discount_icon))

            // The end date is formatted into discount_date and parsed as HTML before it is
            // displayed.
            containerView.findViewById<TextView>(R.id.end_date).text = Html.fromHtml(Garnetix.getStr(R.string.discount_date, deal.endDate))
            containerView.findViewById<TextView>(R.id.viewed_count).text = deal.viewedCount.toString()
            containerView.findViewById<TextView>(R.id.discount_value).text = deal.getDiscountValue()
            // The badge background is tinted with the colour resource that the deal reports.
            containerView.findViewById<TextView>(R.id.discount_value).backgroundTintList = containerView.resources.getColorStateList(deal.getColorRes())
            containerView.findViewById<TextView>(R.id.discount_name).text = deal.name
        }

        override fun getContainerView(): View {
            return containerView
        }
    }

    private var discounts: ArrayList<Deal> = ArrayList()

    override fun setDiscounts(discountArrayList: ArrayList<Deal>) {
        // Stores the reference rather than a copy, so the caller's list and this adapter share the
        // same contents.
        discounts = discountArrayList
        notifyDataSetChanged()
    }

    override fun addDiscounts(discountArrayList: ArrayList<Deal>) {
        // Appends into whichever list is current, which after setDiscounts is the caller's own
        // list.
        discounts.addAll(discountArrayList)
        notifyDataSetChanged()
    }

    override fun getItemCount() = discounts.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return DiscountHolder(LayoutInflater.from(parent.context).inflate(R.layout.pager_item_company_discount, parent, false))
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        holder.render(position)
    }
}
