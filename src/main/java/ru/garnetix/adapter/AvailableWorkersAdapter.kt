/*
 * Shows one row per worker with that worker's free time slots and the service price, and passes a
 * chosen slot to the SingleTimeChooseListener given at construction. setWorkerTimes replaces the
 * list and redraws, while setCheckedDate and setDiscountId only store values that every row reads
 * while binding, so call them before setWorkerTimes or they reach only rows bound later. Each
 * row's MultiEntryTimeView calls back into its holder, which adds the worker's employee id and
 * service before passing the choice on.
 */
package ru.garnetix.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.listener.SingleTimeChooseListener
import ru.garnetix.listener.TimeChooseListener
import ru.garnetix.migration.common.BaseViewHolder
import ru.garnetix.migration.entity.Service
import ru.garnetix.migration.entity.retrofit.response.ServiceTimeResponse
import ru.garnetix.util.DateUtil
import ru.garnetix.view.time.MultiEntryTimeView

class AvailableWorkersAdapter(val callback: SingleTimeChooseListener) :
    RecyclerView.Adapter<BaseViewHolder>() {

    /**
     * Holds the caller's list itself rather than a copy, so later changes to that list appear on
     * the next bind.
     */
    private var workerTimes: ArrayList<ServiceTimeResponse.WorkerTime> = arrayListOf()

    private var checkedDate: String? = null
    /**
     * Zero until setDiscountId is called, and copied into each row's time view on bind.
     */
    private var discountId = 0

    fun setWorkerTimes(workerTimeList: ArrayList<ServiceTimeResponse.WorkerTime>) {
        workerTimes = workerTimeList
        notifyDataSetChanged()
    }

    fun setCheckedDate(checkedDate: String?) {
        this.checkedDate = checkedDate
    }

    fun setDiscountId(discountId: Int) {
        this.discountId = discountId
    }


    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): BaseViewHolder {
        val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_item_worker_with_time, viewGroup, false)
        return ViewHolderAvailableWorker(v)
    }

    override fun onBindViewHolder(baseViewHolder: BaseViewHolder, position: Int) {
        baseViewHolder.render(position)
    }

    override fun getItemCount() = workerTimes.size


    inner class ViewHolderAvailableWorker(private val containerView: View) :
        BaseViewHolder(containerView), TimeChooseListener {

        private val workerIcon = itemView.findViewById<ImageView>(net.garnetix.promnem.R.id.worker_icon)
        private val workerName = itemView.findViewById<TextView>(net.garnetix.promnem.R.id.tvWorkerName)
        private val timeView = itemView.findViewById<MultiEntryTimeView>(R.id.time_view)
        private val oldPriceArea = itemView.findViewById<RelativeLayout>(net.garnetix.promnem.R.id.old_cost_area)
        private val oldPriceText = itemView.findViewById<TextView>(net.garnetix.promnem.R.id.old_cost)
        private val cost = itemView.findViewById<TextView>(net.garnetix.promnem.R.id.service_cost)
        private val time = itemView.findViewById<TextView>(net.garnetix.promnem.R.id.service_time)

        override fun getContainerView() = containerView

        init {
            // Registered once per holder, so every time choice made in this row arrives at
            // onTimeChoose below.
            timeView.setTimeChooseListener(this)
        }

        override fun render(pos: Int) {
            // Indexes by bindingAdapterPosition rather than the pos argument, the same index
            // onTimeChoose uses later.
            val data = workerTimes[bindingAdapterPosition]
            data.serviceInfo?.let {
                setupItem(it)
            } ?: run {
                // Without service info a recycled holder must not keep the previous worker's price.
                cost.text = ""
                time.text = ""
                oldPriceArea.visibility = View.GONE
            }
            Glide.with(itemView.context).applyDefaultRequestOptions(RequestOptions.circleCropTransform())
                .load(data.employeeInfo.image?.small)
                .into(workerIcon)
            workerName.text = data.employeeInfo.name
            // A holder is reused across workers, so every time view setting is rewritten on each
            // bind; the date, diff flag and entry position are set before parseDates receives this
            // worker's time data.
            timeView.date = checkedDate
            timeView.setDiffTime(true)
            timeView.entryPosition = bindingAdapterPosition
            timeView.parseDates(data.time)
            timeView.discountId = discountId
        }

        private fun setupItem(model: Service) {
            // Discounted services show the discount price as the main cost and the normal price in
            // the old-price area, and other services hide that area.
            if (model.hasDiscount()) {
                setupDiscountService(model)
            } else {
                setupService(model)
            }

        }

        private fun setupDiscountService(model: Service) {
            time.text = DateUtil.getUiTime(model.time, true)
            // With floating set and a discount price of "400", the text is the from_ot string, a
            // space and "400"; without floating it is just the price.
            cost.text = if (model.floating) "${Garnetix.getStr(R.string.from_ot)} ${model.discountPrice}" else model.discountPrice
            oldPriceText.text = if (model.floating) "${Garnetix.getStr(R.string.from_ot)} ${model.price}" else model.price
            oldPriceArea.visibility = View.VISIBLE
        }

        private fun setupService(model: Service) {
            cost.text = if (model.floating) "${Garnetix.getStr(R.string.from_ot)} ${model.price}" else model.price
            time.text = DateUtil.getUiTime(model.time, true)
            oldPriceArea.visibility = View.GONE
        }

        /**
         * This row acts only on time choices, so header, add and delete events from the time view
         * do nothing here.
         */
        override fun onHeaderClicked(position: Int) {

        }

        override fun onAddClicked(adapterPosition: Int) {

        }

        override fun onTimeChoose(date: String, time: String, position: Int) {
            // The position from the time view is ignored in favour of the holder's own. The service
            // is null when this worker has no serviceInfo.
            callback.onTimeChoose(date, time, workerTimes[bindingAdapterPosition].employeeInfo.id, workerTimes[bindingAdapterPosition].serviceInfo)
        }

        override fun onDeleteClicked(position: Int) {

        }


    }

}
