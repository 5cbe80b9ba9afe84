/*
 * Shows the bookings a user is about to confirm, one row per Booking, with the title, worker,
 * image, date and time range, places left, optional resource title, place count and price. The row
 * buttons change the Booking objects and the items list in place, with no copy. Minus and plus
 * move placeCount between 1 and the places left and redraw that row's count and price. Delete
 * removes a booking unless it is the last one. The currency from setCurrency is read each time a
 * price is drawn.
 */
package ru.garnetix.fragment.groupService.adapter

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
import ru.garnetix.migration.entity.Currency
import ru.garnetix.migration.entity.groupservice.Booking
import ru.garnetix.util.AmPmUtils
import ru.garnetix.util.DateUtil

class GroupServiceConfirmEntryAdapter :
    RecyclerView.Adapter<GroupServiceConfirmEntryAdapter.ConfirmEntryVH>() {

    /**
     * Setting a new list redraws every row. The delete button later removes entries from this same
     * list, so a list passed in here is changed by the adapter.
     */
    var items: MutableList<Booking> = ArrayList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    /**
     * When no currency is set, prices end in the ruble sign.
     */
    private var currency: Currency? = null

    /**
     * Nothing is redrawn here, so rows already on screen keep their old symbol until they are
     * bound again or their count changes.
     */
    fun setCurrency(currency: Currency?) {
        this.currency = currency
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConfirmEntryVH {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_group_service_confirm_entry, parent, false)
        return ConfirmEntryVH(view)
    }

    override fun onBindViewHolder(holder: ConfirmEntryVH, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class ConfirmEntryVH(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val btnPlus: View = itemView.findViewById(R.id.btnPlus)
        private val btnMinus: View = itemView.findViewById(R.id.btnMinus)
        private val tvCount: TextView = itemView.findViewById(R.id.count)
        private val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        private val tvWorkerName: TextView = itemView.findViewById(R.id.name)
        private val tvPrice: TextView = itemView.findViewById(R.id.tvPrice)
        private val icDelete: View = itemView.findViewById(R.id.icDelete)
        private val image: ImageView = itemView.findViewById(R.id.image)
        private val tvDate: TextView = itemView.findViewById(R.id.date)
        private val tvLeftPlaces: TextView = itemView.findViewById(R.id.tvLeftPlaces)
        private val tvResource: TextView = itemView.findViewById(R.id.tvResource)

        /**
         * The click listeners capture this row's Booking, and each bind replaces them, so a
         * recycled holder always acts on the booking it currently shows.
         */
        fun bind(item: Booking) {
            tvTitle.text = item.name
            tvWorkerName.text = item.workerUsername
            Glide.with(itemView)
                    .load(item.image)
                    .apply(RequestOptions().transforms(CenterCrop(), RoundedCorners(Garnetix.getDimen(R.dimen.margin_4dp))))
                    .into(image)
            tvDate.text = getDate(item)
            // The places-left text is still filled in when hidden, so it is correct if the same
            // view is later bound to a limited booking.
            tvLeftPlaces.visibility = if (item.limitless()) View.GONE else View.VISIBLE
            tvLeftPlaces.text = itemView.context.getString(R.string.left_places, getLeftPlaces(item))

            // Binding writes to the model: a booking with 0 places is set to 1, so every booking
            // shown here counts at least one place.
            if (item.placeCount == 0) item.placeCount = 1
            tvCount.text = item.placeCount.toString()

            if (item.resourceTitle.isNullOrEmpty()) {
                tvResource.visibility = View.GONE
            } else {
                tvResource.visibility = View.VISIBLE
                tvResource.text = item.resourceTitle
            }
            setPriceText(item)

            icDelete.setOnClickListener {
                // At least one booking must stay in the list; removing the last one is refused
                // with a toast.
                if (items.size == 1) {
                    Garnetix.showToast(R.string.alert_last_session)
                } else {
                    items.remove(item)
                    // Uses the holder's current position rather than the bind-time position,
                    // because earlier removals shift the rows.
                    notifyItemRemoved(bindingAdapterPosition)
                }
            }
            btnMinus.setOnClickListener {
                // The lower bound is 1, so the minus button does nothing at one place.
                if (item.placeCount > 1) {
                    item.placeCount--
                    tvCount.text = item.placeCount.toString()
                    setPriceText(item)
                }
            }
            btnPlus.setOnClickListener {
                // The upper bound comes from getLeftPlaces. For example, max 10, clientCount 7 and
                // limitCount 2 give 2, so the count stops at 2.
                if (item.placeCount < getLeftPlaces(item)) {
                    item.placeCount++
                    tvCount.text = item.placeCount.toString()
                    setPriceText(item)
                }
            }
        }

        private fun setPriceText(item: Booking) {
            // Only an explicit true adds the "from" prefix; null counts as false. The cost is
            // truncated to Int before it is multiplied: cost 150.7 with 3 places shows 450. A null
            // cost shows 0.
            val price = when (item.costFloating == true) {
                true -> Garnetix.getStr(R.string.from_ot) + " " + (item.cost?.toInt() ?: 0) * item.placeCount
                false -> (item.cost?.toInt() ?: 0) * item.placeCount
            }
            val currencySymbol = if (currency == null) "₽" else currency?.abbr
            tvPrice.text = "$price $currencySymbol"
        }

        /**
         * Expects time and timeTo as a date, a space, then a time. The first five characters of
         * the time are kept, so "09:30:00" becomes "09:30". The result reads "dayName, day month,
         * from-to".
         */
        private fun getDate(item: Booking): String {
            // The split drops trailing empty pieces. Index 0 is the date part and index 1 is the
            // time part.
            val date = item.time.split(" ".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()[0]

            val timeFromRaw: String = if (Garnetix.is24HourFormat()) {
                item.time.split(" ".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()[1].substring(0, 5)
            } else {
                AmPmUtils.convertToAmPm(item.time.split(" ".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()[1].substring(0, 5))
            }
            val timeToRaw: String = if (Garnetix.is24HourFormat()) {
                item.timeTo.split(" ".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()[1].substring(0, 5)
            } else {
                AmPmUtils.convertToAmPm(item.timeTo.split(" ".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()[1].substring(0, 5))
            }
            val millis = DateUtil.getMillis(date)
            // The number from getMonthFromMonthDate is shifted down by one before
            // DateUtil.getMonth looks up the month name.
            val month = DateUtil.getMonth(DateUtil.getMonthFromMonthDate(date) - 1)
            // The day is the third piece of the date when it is split on '-'.
            val day = date.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[2]
            val dayName = DateUtil.getDayName(DateUtil.getWeekDayFromDate(millis))
            return "$dayName, $day $month, $timeFromRaw-$timeToRaw"
        }

        /**
         * A limitCount of 0 means no cap, so all free seats count. Otherwise the smaller of the
         * cap and the free seats counts. For example, max 10 and clientCount 4 give 6 free seats:
         * limitCount 3 gives 3, and limitCount 0 gives 6.
         */
        private fun getLeftPlaces(item: Booking): Int {
            return if (item.limitCount == 0) {
                item.max - item.clientCount
            } else {
                item.limitCount.coerceAtMost(item.max - item.clientCount)
            }
        }
    }
}
