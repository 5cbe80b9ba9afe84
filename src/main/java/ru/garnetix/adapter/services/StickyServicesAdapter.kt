/*
 * Shows services in item_sticky_service rows under sticky headers that print each row's category,
 * and rows with equal categories get equal header ids. A row tap goes to onServicesClicked and an
 * info tap to onInfoClicked, each looking up the service at the row's position when tapped. setAll
 * keeps the given list and redraws, while setCurrency does not redraw and so affects only rows
 * bound after it.
 */
package ru.garnetix.adapter.services

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.fragment.service.ServicesFragment
import ru.garnetix.migration.common.recycler.sticky.StickyRecyclerHeadersAdapter
import ru.garnetix.migration.entity.Currency
import ru.garnetix.migration.entity.Service
import ru.garnetix.util.DateUtil

/**
 * Services grouped under their category headers: name, time and price; the row books, the info
 * button opens the description.
 */
class StickyServicesAdapter(private val listener: ServicesFragment.OnServiceClickListener) :
    RecyclerView.Adapter<StickyServicesAdapter.ServiceHolder>(), StickyRecyclerHeadersAdapter<StickyServicesAdapter.HeaderHolder> {

    private var services: ArrayList<Service> = ArrayList()
    private var currency: Currency? = null

    fun setCurrency(currency: Currency?) {
        this.currency = currency
    }

    fun setAll(services: ArrayList<Service>) {
        this.services = services
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = services.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ServiceHolder =
        ServiceHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_sticky_service, parent, false))

    override fun onBindViewHolder(holder: ServiceHolder, position: Int) {
        val service = services[position]
        holder.name.text = service.name
        holder.time.text = DateUtil.getUiTime(service.time, true)
        // The text is the from_ot string and a space for a floating price, then price (or cost
        // when price is null), then a space and the currency abbreviation: a fixed service with
        // null price, cost 500 and no currency reads "500 ".
        holder.cost.text = (if (service.floating) Garnetix.getStr(R.string.from_ot) + " " else "") +
            (service.price ?: service.cost.toString()) + " " + (currency?.abbr ?: "")
        holder.itemView.setOnClickListener { listener.onServicesClicked(services[holder.bindingAdapterPosition]) }
        holder.info.setOnClickListener { listener.onInfoClicked(services[holder.bindingAdapterPosition]) }
    }

    /**
     * A null category maps to "" and so to id 0; the mask clears the sign, so a hash of -1 gives
     * 2147483647 and ids are never negative.
     */
    override fun getHeaderId(position: Int): Long = (services[position].category ?: "").hashCode().toLong() and 0x7fffffffL

    override fun onCreateHeaderViewHolder(parent: ViewGroup): HeaderHolder =
        HeaderHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_sticky_header, parent, false))

    override fun onBindHeaderViewHolder(holder: HeaderHolder, position: Int) {
        (holder.itemView as TextView).text = services[position].category
    }

    class ServiceHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.service_name)
        val time: TextView = view.findViewById(R.id.service_time)
        val cost: TextView = view.findViewById(R.id.service_cost)
        val info: View = view.findViewById(R.id.service_info)
    }

    class HeaderHolder(view: View) : RecyclerView.ViewHolder(view)
}
