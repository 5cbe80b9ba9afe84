/*
 * Lists Deal objects as discount cards showing the deal image, company logo, company name and
 * address, view count, end date, a coloured discount badge and the deal name. Data comes in
 * through the DiscountsAdapter methods: setDiscounts replaces the backing list and addDiscounts
 * appends to it, and each is followed by a full redraw. A tap on a card is passed to the
 * constructor's listener together with the clicked view and the holder's adapter position.
 */
package ru.garnetix.adapter.discount

import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.listener.SimpleItemClickListener
import ru.garnetix.migration.common.BaseViewHolder
import ru.garnetix.migration.entity.Deal

class DealAdapter(val listener: SimpleItemClickListener) : RecyclerView.Adapter<BaseViewHolder>(), DiscountsAdapter {
    /**
     * Starts empty, so getItemCount returns 0 until data arrives.
     */
    private var discounts: ArrayList<Deal> = ArrayList()

    inner class DiscountViewHolder(private val containerView: View) : BaseViewHolder(containerView) {
        init {
            itemView.setOnClickListener {
                // The position is read when the tap happens, so a recycled holder reports the row
                // it currently shows.
                listener.onItemClick(it, adapterPosition)
            }
        }

        override fun render(pos: Int) {
            // Indexes by the position that onBindViewHolder passes in.
            val discount = discounts[pos]
            // The deal image is only centre-cropped, while the company logo below is cropped and
            // then rounded using the margin_12dp dimension as the corner radius.
            Glide.with(containerView)
                    .load(discount.icon)
                    .apply(RequestOptions.centerCropTransform())
                    .into(containerView.findViewById<ImageView>(R.id.icon))

            Glide.with(containerView)
                    .load(discount.companyIcon)
                    .apply(RequestOptions().transforms(CenterCrop(), RoundedCorners(Garnetix.getDimen(R.dimen.margin_12dp))))
                    .into(containerView.findViewById<ImageView>(R.id.company_icon))

            containerView.findViewById<TextView>(R.id.company_name).text = discount.companyName

            // The address is parsed as HTML markup, so any tags in it render as styling rather
            // than as literal text.
            containerView.findViewById<TextView>(R.id.company_address).text = Html.fromHtml(discount.address)

            containerView.findViewById<TextView>(R.id.viewed_count).text = discount.viewedCount.toString()

            // The end date is inserted into the discount_date string resource, and the result is
            // parsed as HTML.
            containerView.findViewById<TextView>(R.id.date).text = Html.fromHtml(Garnetix.getStr(R.string.discount_date, discount.endDate))

            // The badge's background tint comes from the colour resource that the deal returns.
            containerView.findViewById<TextView>(R.id.discount_value).backgroundTintList = containerView.resources.getColorStateList(discount.getColorRes())

            containerView.findViewById<TextView>(R.id.discount_value).text = discount.getDiscountValue()

            containerView.findViewById<TextView>(R.id.discount_name).text = discount.name
        }

        override fun getContainerView(): View {
            return containerView
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_discount, parent, false)
        return DiscountViewHolder(view)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        holder.render(position)
    }

    override fun getItemCount() = discounts.size

    override fun setDiscounts(discounts: ArrayList<Deal>) {
        // Keeps the caller's list object, so a later addDiscounts call appends into that same
        // list.
        this.discounts = discounts
        notifyDataSetChanged()
    }

    override fun addDiscounts(discountArrayList: ArrayList<Deal>) {
        // Appends to the current list and then redraws everything, including rows that were
        // already shown.
        discounts.addAll(discountArrayList)
        notifyDataSetChanged()
    }
}
