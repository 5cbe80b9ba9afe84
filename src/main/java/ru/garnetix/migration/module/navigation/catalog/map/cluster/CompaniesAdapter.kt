/*
 * Lists companies as rows with name, categories, address, rating, badges, distance and a rounded
 * thumbnail, and routes row and button taps to the view model. Assigning items swaps the whole
 * list and redraws every row. Each holder wires its listeners once and fills its views in render
 * for whatever position it is bound to.
 */
package ru.garnetix.migration.module.navigation.catalog.map.cluster

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import kotlinx.android.synthetic.main.list_item_company_map.view.*
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.migration.common.BaseViewHolder
import ru.garnetix.migration.entity.Company

class CompaniesAdapter(val callback: ClusterViewModel) : RecyclerView.Adapter<BaseViewHolder>() {

    /**
     * The given list is kept by reference, so later changes made to it are not signalled; each
     * assignment triggers a full redraw with no item diffing.
     */
    var items: ArrayList<Company> = arrayListOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return CompanyHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_company_map, parent, false))
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // Every holder comes from onCreateViewHolder as a CompanyHolder, so this always reaches
        // its render.
        holder.render(position)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class CompanyHolder(private val containerView: View) : BaseViewHolder(containerView) {

        init {
            // Listeners are set once per holder; the position is read at click time, so a recycled
            // holder acts on the row it currently shows; a row not laid out yet (NO_POSITION) does nothing.
            containerView.setOnClickListener { items.getOrNull(this@CompanyHolder.bindingAdapterPosition)?.let { callback.onItemClicked(it) } }
            containerView.btnRoute.setOnClickListener { items.getOrNull(this@CompanyHolder.bindingAdapterPosition)?.let { callback.onRouteClicked(it) } }
            containerView.btnMessage.setOnClickListener { items.getOrNull(this@CompanyHolder.bindingAdapterPosition)?.let { callback.onWriteClicked(it) } }
            containerView.btnBook.setOnClickListener { items.getOrNull(this@CompanyHolder.bindingAdapterPosition)?.let { callback.onBookClicked(it) } }
        }

        override fun render(pos: Int) {
            val company = items[pos]
            containerView.tvCompanyName.text = company.companyName
            containerView.tvCompanyCategories.text = company.categoriesString
            containerView.tvCompanyAddress.text = company.addressString
            containerView.tvRating.text = company.rating.toString()
            // GONE takes the badge out of the layout so it leaves no gap; vip drives vPremium and
            // vipStatus drives ivVip.
            containerView.vPremium.visibility = if (company.vip) View.VISIBLE else View.GONE
            containerView.ivVip.visibility = if (company.vipStatus) View.VISIBLE else View.GONE
            containerView.tvDistance.text = company.rangeImMeters

            containerView.tvCompanyCategories.text = company.categoriesString

            // Glide ties the request to this view and replaces any earlier load into the recycled
            // icon; cropping runs before rounding, so the cropped image gets the margin_12dp
            // corner radius.
            Glide.with(containerView).load(company.images?.small)
                .apply(RequestOptions().transforms(CenterCrop(), RoundedCorners(Garnetix.getDimen(R.dimen.margin_12dp))))
                .into(containerView.ivCompanyIcon)
        }

    }

}
