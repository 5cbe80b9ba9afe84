/*
 * Lists the workers for a service in list_item_service_worker rows, each with a circle-cropped
 * photo, the name, a price, a duration, and a checkmark on the worker whose id matches
 * checkedWorkerID. Workers and services arrive as two parallel lists through setModels, and clear
 * swaps in empty lists. A tap only reports the row position, so moving the checkmark takes a call
 * to setCheckedWorkerID.
 */
package ru.garnetix.adapter.multientry

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import ru.garnetix.R
import ru.garnetix.listener.SimpleItemClickListener
import ru.garnetix.migration.entity.Service
import ru.garnetix.migration.entity.Worker
import ru.garnetix.util.DateUtil

/** The workers offering one service, each with its price and length there; one is checked. */
class ServiceWorkersAdapter(private val listener: SimpleItemClickListener) :
    RecyclerView.Adapter<ServiceWorkersAdapter.Holder>() {

    private var workers = ArrayList<Worker>()
    private var services = ArrayList<Service>()
    /**
     * Zero checks no row unless some worker has id 0; setCheckedWorkerID redraws every row to move
     * the mark.
     */
    private var checkedWorkerID = 0

    fun setCheckedWorkerID(id: Int) {
        checkedWorkerID = id
        notifyDataSetChanged()
    }

    fun setModels(workers: ArrayList<Worker>, services: ArrayList<Service>) {
        this.workers = workers
        this.services = services
        notifyDataSetChanged()
    }

    fun clear() {
        workers = ArrayList()
        services = ArrayList()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_service_worker, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val worker = workers[position]
        // The row count follows workers, so services must hold at least as many entries; row i
        // pairs workers[i] with services[i].
        val service = services[position]
        holder.name.text = worker.username
        // The discounted price is shown whenever hasDiscount() is true, and the regular price
        // otherwise.
        holder.cost.text = if (service.hasDiscount()) service.discountPrice else service.price
        holder.time.text = DateUtil.getUiTime(service.time, true)
        // INVISIBLE keeps the mark's space in the layout on unchecked rows.
        holder.checked.visibility = if (worker.id == checkedWorkerID) View.VISIBLE else View.INVISIBLE
        Glide.with(holder.itemView).applyDefaultRequestOptions(RequestOptions.circleCropTransform())
            .load(worker.image).into(holder.icon)
    }

    override fun getItemCount() = workers.size

    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.worker_icon)
        val name: TextView = view.findViewById(R.id.tvWorkerName)
        val cost: TextView = view.findViewById(R.id.service_cost)
        val time: TextView = view.findViewById(R.id.service_time)
        val checked: View = view.findViewById(R.id.ivChecked)

        init {
            view.setOnClickListener { listener.onItemClick(it, bindingAdapterPosition) }
        }
    }
}
