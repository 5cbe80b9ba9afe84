/*
 * Binds two parallel lists into item_worker_service rows: the name and circle-cropped photo come
 * from workers[i], the price from services[i], followed by the currency abbreviation. setData
 * replaces both lists together and redraws, while setCurrency only stores the value for later
 * binds. A tap reports the row position, read at the moment of the tap.
 */
package ru.garnetix.adapter.services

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
import ru.garnetix.migration.entity.Currency
import ru.garnetix.migration.entity.Service
import ru.garnetix.migration.entity.Worker

/**
 * The workers who perform one service, each with their own price for it: row i shows workers[i]
 * and services[i]. A tap books the service with that worker.
 */
class WorkerServicesAdapter(private val listener: SimpleItemClickListener) : RecyclerView.Adapter<WorkerServicesAdapter.Holder>() {

    private var services: ArrayList<Service> = ArrayList()
    private var workers: ArrayList<Worker> = ArrayList()
    private var currency: Currency? = null

    fun setCurrency(currency: Currency?) {
        this.currency = currency
    }

    fun setData(services: ArrayList<Service>, workers: ArrayList<Worker>) {
        this.services = services
        this.workers = workers
        notifyDataSetChanged()
    }

    /**
     * Taking the shorter length keeps both indexes in range: 3 services and 2 workers give 2 rows,
     * and services[2] is never shown.
     */
    override fun getItemCount(): Int = minOf(services.size, workers.size)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_worker_service, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val worker = workers[position]
        holder.name.text = worker.username
        // A null price falls back to cost, so null price, cost 700 and no currency read "700 ".
        holder.cost.text = "${services[position].price ?: services[position].cost} ${currency?.abbr ?: ""}"
        Glide.with(holder.icon).load(worker.image).apply(RequestOptions.circleCropTransform()).into(holder.icon)
        holder.itemView.setOnClickListener { listener.onItemClick(it, holder.bindingAdapterPosition) }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.worker_icon)
        val name: TextView = view.findViewById(R.id.worker_name)
        val cost: TextView = view.findViewById(R.id.service_cost)
    }
}
