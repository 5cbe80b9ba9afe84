/*
 * Shows bonus entries in a RecyclerView, one card per entry. setItems replaces the whole backing
 * list and redraws every row. RecyclerView then calls onCreateViewHolder to inflate a card and
 * onBindViewHolder to fill it from the entry at that position. Each bind loads two images with
 * Glide, builds the balance text, and sends taps on the card and on its entry button to the
 * listener passed in.
 */
package ru.garnetix.migration.module.navigation.more.bonuses

import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import java.util.Currency
import ru.garnetix.R
import ru.garnetix.databinding.ListItemBonusesBinding
import ru.garnetix.migration.entity.retrofit.response.UserBonusesResponse
import ru.garnetix.util.FormatUtils

class BonusesAdapter(private val bonusesClickListener: BonusesFragment.BonusesClickListener) :
    RecyclerView.Adapter<BonusesAdapter.ViewHolder>() {

    /**
     * Owned by the adapter. setItems copies the caller's elements in, so later changes to the
     * caller's list reach the rows only when setItems runs again.
     */
    private val mItems = mutableListOf<UserBonusesResponse.Bonuses>()

    fun setItems(items: List<UserBonusesResponse.Bonuses>) {
        mItems.clear()
        mItems.addAll(items)
        // Every row is redrawn because the new list may differ in any way; no per-item diff is
        // computed.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(
        viewGroup: ViewGroup, viewType: Int
    ): BonusesAdapter.ViewHolder {
        return ViewHolder(
            ListItemBonusesBinding.inflate(
                LayoutInflater.from(viewGroup.context), viewGroup, false
            )
        )
    }

    override fun onBindViewHolder(viewHolder: BonusesAdapter.ViewHolder, position: Int) {
        viewHolder.bind(mItems[position])
    }

    override fun getItemCount(): Int {
        return mItems.size
    }

    inner class ViewHolder(private val binding: ListItemBonusesBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(bonuses: UserBonusesResponse.Bonuses) {
            Glide.with(itemView.context)
                .load(bonuses.image)
                .apply(RequestOptions.circleCropTransform())
                .into(binding.ivImage)

            Glide.with(itemView.context)
                .load(bonuses.background?.image)
                .apply(RequestOptions.noTransformation().centerCrop())
                .into(binding.ivBackground)

            binding.tvName.text = bonuses.name

            // Stays null when the ISO code is missing or Currency.getInstance rejects it with
            // IllegalArgumentException. In both cases the price is shown with no symbol.
            var currency: Currency? = null
            try {
                // Without an ISO code there is no currency symbol to show
                val iso = bonuses.currency?.iso
                if (iso != null) {
                    currency = Currency.getInstance(iso)
                }
            } catch (e: IllegalArgumentException) {
            }

            val sbPrice = StringBuilder()
            // A missing bonus or balance falls back to 0.0, so the text starts with the formatted
            // balance and a space. For example, a null bonus and no currency gives the formatted
            // 0.0 followed by a trailing space.
            sbPrice.append(FormatUtils.getDecimalFormat(bonuses.bonus?.balance ?: 0.0)).append(" ")
            if (currency != null && !TextUtils.isEmpty(currency.symbol)) {
                sbPrice.append(currency.symbol)
            }

            // The dark layer is shown only when a background image URL exists, the same value the
            // second Glide load uses.
            binding.ivDark.visibility =
                if (bonuses.background?.image != null) View.VISIBLE else View.GONE
            binding.tvPrice.text = sbPrice.toString()
            binding.tvCashback.text =
                itemView.context.getString(
                    R.string.bonuses_cashback,
                    bonuses.bonus?.cashback
                )

            if (!TextUtils.isEmpty(bonuses.background?.color)) {
                binding.cvRoot.setCardBackgroundColor(Color.parseColor("#${bonuses.background?.color}"))
            }

            // Listeners are set again on each bind, so a recycled row reports the entry it now
            // shows rather than the one it showed before.
            itemView.setOnClickListener { bonusesClickListener.onBonusesClick(bonuses) }

            // A tap on the entry button goes to onEntryClick, kept apart from the whole-card tap
            // above.
            binding.tvEntry.setOnClickListener {
                bonusesClickListener.onEntryClick(bonuses)
            }
        }
    }
}
