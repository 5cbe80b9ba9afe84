/*
 * Binds each Entry to a row that names its first service and lists, below it, one inflated
 * TextView for each worker that servicesWorkers maps to that service id. The worker rows are
 * rebuilt on every bind and colored by whether the entry's workerId matches. A tap reports the row
 * position and worker id, then schedules a rebind of that row. setServicesWorkers and setEntries
 * both keep the given collections by reference and redraw everything.
 */
package ru.garnetix.adapter.multientry

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.fragment.multientry.MultipleWorkerFragment
import ru.garnetix.migration.entity.Currency
import ru.garnetix.migration.entity.Entry
import ru.garnetix.migration.entity.Service
import ru.garnetix.migration.entity.Worker

/**
 * One row per source: its service and the workers who offer it (service id -> worker id ->
 * service as that worker offers it). A tap picks that worker for the row's source.
 */
class ServicesWorkerAdapter(
    private val workers: ArrayList<Worker>,
    private val recyclerView: RecyclerView?,
    private val listener: MultipleWorkerFragment.ServiceWorkerClick,
    private val currency: Currency?
) : RecyclerView.Adapter<ServicesWorkerAdapter.Holder>() {

    private var servicesWorkers = LinkedHashMap<Int, HashMap<Int, Service>>()
    private var entries = ArrayList<Entry>()

    fun setServicesWorkers(map: LinkedHashMap<Int, HashMap<Int, Service>>) {
        servicesWorkers = map
        notifyDataSetChanged()
    }

    fun setEntries(entries: ArrayList<Entry>) {
        this.entries = entries
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_services_worker, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val entry = entries[position]
        val service = entry.services.firstOrNull()
        holder.name.text = service?.name
        // A recycled holder still holds the previous row's worker views, so they are removed
        // before new ones are added.
        holder.workers.removeAllViews()
        // A missing service, a service id absent from the map, or a worker id not in workers
        // leaves that row out without error; worker rows follow the inner HashMap's iteration
        // order.
        servicesWorkers[service?.id]?.forEach { (workerId, offered) ->
            val worker = workers.firstOrNull { it.id == workerId } ?: return@forEach
            val row = LayoutInflater.from(holder.itemView.context)
                .inflate(R.layout.list_item_worker_choice, holder.workers, false) as TextView
            val price = if (offered.hasDiscount()) offered.discountPrice else offered.price
            row.text = "${worker.username}  $price ${currency?.abbr ?: ""}"
            row.setTextColor(Garnetix.getClr(if (entry.workerId == workerId) R.color.colorAccent else R.color.gray_tertiary))
            row.setOnClickListener {
                listener.onServiceWorkerClick(holder.bindingAdapterPosition, workerId)
                // The rebind is posted to the RecyclerView's queue, so it runs after the listener
                // returns and shows whatever entry.workerId the listener left; with a null
                // recyclerView no rebind happens.
                recyclerView?.post { notifyItemChanged(holder.bindingAdapterPosition) }
            }
            holder.workers.addView(row)
        }
    }

    override fun getItemCount() = entries.size

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tvServiceName)
        val workers: LinearLayout = view.findViewById(R.id.workers_container)
    }
}
