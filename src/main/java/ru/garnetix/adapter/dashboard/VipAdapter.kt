/*
 * Shows CompanyShort records as dashboard rows, each with a rounded icon, the name, an optional
 * VIP badge, a category line and an entry button. The holder sets its click handlers once in init
 * and looks up the company by its current binding position when a tap happens, so the handlers
 * follow whatever row a recycled holder shows. Data arrives through setItems, and listeners
 * through setCompanyClick and setEntryClick. Listeners are read only at click time, so they can be
 * set before or after rows are bound.
 */
package ru.garnetix.adapter.dashboard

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
import ru.garnetix.listener.dashboard.CompanyClickListener
import ru.garnetix.listener.dashboard.EntryClickListener
import ru.garnetix.migration.common.BaseViewHolder
import ru.garnetix.migration.entity.retrofit.response.CompanyShort

class VipAdapter : RecyclerView.Adapter<VipAdapter.VipHolder>() {
    inner class VipHolder(private val containerView: View) : BaseViewHolder(containerView) {
        init {
            containerView.setOnClickListener {
                // The position is read at tap time rather than captured when the holder is built,
                // because the holder is reused for other rows.
                val company = items[bindingAdapterPosition]
                // With no listener set, the tap is ignored.
                companyClick?.onCompanyClicked(company.id, company.name)
            }

            containerView.findViewById<TextView>(R.id.entry_button).setOnClickListener {
                entryClick?.onEntryClicked(items[bindingAdapterPosition])
            }
        }

        override fun render(pos: Int) {
            // Indexes by bindingAdapterPosition, so the pos argument is not used here.
            val company = items[bindingAdapterPosition]
            // The separator goes only between rows: row 0 hides it, and rows 1 and up show it.
            containerView.findViewById<View>(R.id.separator).visibility = if (bindingAdapterPosition != 0) View.VISIBLE else View.GONE
            // The small image is cropped to fill the icon first, then its corners are rounded
            // using the margin_12dp dimension as the radius.
            Glide.with(containerView)
                    .load(company.image?.getSmall())
                    .apply(RequestOptions()
                            .transforms(CenterCrop(), RoundedCorners(Garnetix.getDimen(R.dimen.margin_12dp))))
                    .into(containerView.findViewById<ImageView>(R.id.icon))

            containerView.findViewById<TextView>(R.id.name).text = company.name
            containerView.findViewById<ImageView>(R.id.ivVip).visibility = if (company.vipStatus) View.VISIBLE else View.GONE

            containerView.findViewById<TextView>(R.id.categories).text = company.getCategoriesString()


            // Forced visible on every bind, whatever state the layout starts in.
            containerView.findViewById<TextView>(R.id.entry_button).visibility = View.VISIBLE
        }

        override fun getContainerView(): View {
            return containerView
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VipHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_dashboard_vip, parent, false)
        return VipHolder(view)
    }

    override fun onBindViewHolder(holder: VipHolder, position: Int) {
        holder.render(position)
    }

    /**
     * Holds the caller's list object itself rather than a copy, so later changes to that list
     * appear on the next redraw.
     */
    private var items = ArrayList<CompanyShort>()

    fun setItems(items: ArrayList<CompanyShort>) {
        this.items = items
        // Redraws every row, because no finer change information is available.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    private var companyClick: CompanyClickListener? = null

    fun setCompanyClick(companyClick: CompanyClickListener?) {
        this.companyClick = companyClick
    }

    private var entryClick: EntryClickListener? = null

    fun setEntryClick(entryClick: EntryClickListener?) {
        this.entryClick = entryClick
    }
}
