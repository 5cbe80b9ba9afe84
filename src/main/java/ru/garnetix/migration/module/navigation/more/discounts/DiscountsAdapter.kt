/*
 * Lists discounts in a RecyclerView, each row showing a round image, the name and the discount
 * with a percent sign. setItems swaps in a new list and redraws all rows. A tap passes only the
 * row's position to the callback, which must look the item up in its own list.
 */
package ru.garnetix.migration.module.navigation.more.discounts

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import ru.garnetix.databinding.ItemDiscountsBinding
import ru.garnetix.listener.SimpleItemClickListener
import ru.garnetix.migration.entity.Discount

class DiscountsAdapter(val callback: SimpleItemClickListener) :
    RecyclerView.Adapter<DiscountsAdapter.ViewHolder>() {

    /**
     * Position i here matches position i in the caller's list only when setItems was given that
     * same list.
     */
    private val mItems = mutableListOf<Discount>()

    fun setItems(discounts: List<Discount>) {
        mItems.clear()
        mItems.addAll(discounts)
        // Every row is redrawn, so positions handed out by earlier taps refer to the new list from
        // here on.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(
        viewGroup: ViewGroup, viewType: Int
    ): DiscountsAdapter.ViewHolder {
        return ViewHolder(
            ItemDiscountsBinding.inflate(
                LayoutInflater.from(viewGroup.context), viewGroup, false
            )
        )
    }

    override fun onBindViewHolder(viewHolder: DiscountsAdapter.ViewHolder, position: Int) {
        viewHolder.bind(mItems[position])
    }

    override fun getItemCount(): Int {
        return mItems.size
    }

    inner class ViewHolder(private val binding: ItemDiscountsBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(discount: Discount) {
            Glide.with(itemView.context)
                .load(discount.image)
                .apply(RequestOptions.circleCropTransform())
                .into(binding.ivImage)

            binding.tvName.text = discount.name
            // A discount of 15, for example, shows as 15% because %% writes a literal percent sign
            // after the value.
            binding.tvDiscount.text = String.format("%s%%", discount.discount)
            // The position is read when the tap happens, not at bind time, so it follows later
            // moves. A tap on a row that was removed or not yet laid out again (NO_POSITION) does
            // nothing.
            itemView.setOnClickListener {
                if (bindingAdapterPosition != RecyclerView.NO_POSITION) callback.onItemClick(itemView, bindingAdapterPosition)
            }
        }
    }
}
