/*
 * Renders the mixed rows that CatalogViewModel builds: a CatalogHeader is view type 0 and gets a
 * title row, anything else is type 1 and is bound as a company card. setItems swaps the whole list
 * and redraws every row with no diffing. Taps on a card and on its heart go to the
 * CompanyClickListener given at construction, with the company's id.
 */
package ru.garnetix.migration.module.navigation.catalog.list.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import ru.garnetix.R
import ru.garnetix.migration.entity.catalog.CatalogCompany
import ru.garnetix.migration.entity.catalog.CatalogHeader
import ru.garnetix.migration.module.navigation.catalog.CompanyClickListener

/**
 * Catalog rows: CatalogHeader items as titles and CatalogCompany items as company cards.
 */
class ListAdapter(private val listener: CompanyClickListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Replaced only through setItems.
     */
    private var items: List<Any> = emptyList()

    fun setItems(items: List<Any>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    /**
     * Anything that is not a CatalogHeader is treated as a company and cast as one when bound.
     */
    override fun getItemViewType(position: Int) = if (items[position] is CatalogHeader) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == 0) {
            HeaderHolder(inflater.inflate(R.layout.list_item_catalog_header, parent, false))
        } else {
            CompanyHolder(inflater.inflate(R.layout.list_item_catalog_company, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The holder's class, not the view type, picks the binding.
        when (holder) {
            is HeaderHolder -> holder.title.text = (items[position] as CatalogHeader).title
            is CompanyHolder -> holder.render(items[position] as CatalogCompany)
        }
    }

    class HeaderHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tvHeader)
    }

    /**
     * Inner, so the card can reach listener.
     */
    inner class CompanyHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val icon: ImageView = view.findViewById(R.id.ivCompanyIcon)
        private val favorite: TextView = view.findViewById(R.id.ivFavorite)
        private val name: TextView = view.findViewById(R.id.tvCompanyName)
        private val categories: TextView = view.findViewById(R.id.tvCompanyCategories)
        private val address: TextView = view.findViewById(R.id.tvCompanyAddress)
        private val rating: TextView = view.findViewById(R.id.tvRating)

        fun render(company: CatalogCompany) {
            name.text = company.name
            categories.text = company.categoriesString
            address.text = company.addressString
            // The rating is shown as its raw toString, with no formatting.
            rating.text = company.rating.toString()
            // The TextView shows one of two characters, chosen by isFavorite.
            favorite.text = if (company.isFavorite) "\u2665" else "\u2661"
            // Glide.with(icon) ties the load to the view's lifecycle, and the image is
            // center-cropped.
            Glide.with(icon).load(company.images?.small).apply(RequestOptions.centerCropTransform()).into(icon)
            // Listeners are set again on every bind, so a recycled holder reports the company it
            // now shows.
            itemView.setOnClickListener { listener.onCompanyClicked(company.id, company.name) }
            favorite.setOnClickListener { listener.onFavoriteClicked(company.id) }
        }
    }
}
