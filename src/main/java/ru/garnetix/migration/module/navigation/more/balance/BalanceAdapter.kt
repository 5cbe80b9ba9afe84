package ru.garnetix.migration.module.navigation.more.balance

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.annotation.NonNull
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import java.util.ArrayList
import java.util.Currency

import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.databinding.ItemBalanceBinding
import ru.garnetix.listener.SimpleItemClickListener
import ru.garnetix.migration.entity.Balance
import ru.garnetix.util.FormatUtils

class BalanceAdapter(val callback: SimpleItemClickListener) : RecyclerView.Adapter<BalanceAdapter.ViewHolder>() {

    private val mItems: MutableList<Balance> = ArrayList()

    /**
     * Items are copied into the adapter's own list, so later changes to the caller's list don't
     * show until the next call. Every row is redrawn.
     */
    fun setItems(items: List<Balance>) {
        mItems.clear()
        mItems.addAll(items)
        notifyDataSetChanged()
    }

    @NonNull
    override fun onCreateViewHolder(@NonNull viewGroup: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(ItemBalanceBinding.inflate(LayoutInflater.from(viewGroup.context), viewGroup, false))
    }

    override fun onBindViewHolder(@NonNull holder: ViewHolder, position: Int) {
        holder.bind(mItems[position])
    }

    override fun getItemCount(): Int {
        return mItems.size
    }

    inner class ViewHolder(private val binding: ItemBalanceBinding) : RecyclerView.ViewHolder(binding.root) {

        fun bind(balance: Balance) {
            Glide.with(itemView.context)
                .load(balance.image)
                .apply(RequestOptions.circleCropTransform())
                .into(binding.ivImage)

            binding.tvName.text = balance.name

            // A positive balance is green. Zero and negative balances are gray.
            if (balance.balance > 0) {
                binding.tvPrice.setTextColor(Garnetix.getClr(R.color.green))
            } else {
                binding.tvPrice.setTextColor(Garnetix.getClr(R.color.gray_5))
            }

            var currency: Currency? = null
            // Currency.getInstance throws IllegalArgumentException for an unknown ISO code. In
            // that case, and for a balance without a currency, only the number is shown.
            try {
                currency = balance.currency?.iso?.let { Currency.getInstance(it) }
            } catch (e: IllegalArgumentException) {
                // Currency not found
            }

            val price = StringBuilder()
            price.append(FormatUtils.getDecimalFormat(balance.balance)).append(" ")
            // The symbol depends on the device's default locale and is appended only when it is
            // non-empty.
            if (currency != null && !TextUtils.isEmpty(currency.symbol)) {
                price.append(currency.symbol)
            }
            binding.tvPrice.text = price.toString()

            // adapterPosition is read at click time, so it reflects the row's current position
            // rather than its position at bind. A row removed or not yet laid out again
            // (NO_POSITION) does nothing.
            itemView.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) callback.onItemClick(itemView, adapterPosition)
            }
        }
    }

}
