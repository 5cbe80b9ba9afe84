/*
 * Shows certificate templates in a RecyclerView list. setItems replaces the whole data set and
 * redraws every row. Each view holder loads the background and company images with Glide and fills
 * in the price, discount, company name and rating. A tap on a row passes that row's item to the
 * listener.
 */
package ru.garnetix.fragment.certificates.certificates

import android.view.LayoutInflater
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
import ru.garnetix.databinding.ListItemCertificateBinding
import ru.garnetix.migration.entity.CertificateCityTemplateForm

class CertificatesAdapter(
    val listener: CertificateCityTemplateItemClickListener
) : RecyclerView.Adapter<CertificatesAdapter.CertificateVH>() {

    /**
     * Replaced as a whole in setItems and otherwise only read.
     */
    private var items = arrayListOf<CertificateCityTemplateForm>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CertificateVH {
        val binding = ListItemCertificateBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return CertificateVH(binding)
    }

    override fun onBindViewHolder(holder: CertificateVH, position: Int) {
        val item = items[position]
        holder.bind(item)
    }

    override fun getItemCount() = items.size

    fun setItems(items: List<CertificateCityTemplateForm>?) {
        // The items are copied into a fresh list, and null or empty input leaves the adapter
        // empty.
        this.items = arrayListOf()
        if (!items.isNullOrEmpty()) {
            this.items.addAll(items)
        }
        // A full refresh that rebinds every visible row.
        notifyDataSetChanged()
    }

    inner class CertificateVH(binding: ListItemCertificateBinding) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Nullable, so bind skips image loading for an image view the binding doesn't provide.
         */
        private val background: ImageView? = binding.backgroundImage
        private val textPrice: TextView = binding.tvPrice
        private val textDiscount: TextView = binding.tvDiscount
        private val companyBackground: ImageView? = binding.companyImage
        private val companyName: TextView = binding.tvCompanyName
        private val companyRating: TextView = binding.tvCompanyRating

        fun bind(item: CertificateCityTemplateForm) {
            val glideOptionsCenterCropBackground = RequestOptions()
                .transform(CenterCrop())
            val glideOptionsCenterCropCompanyImage = RequestOptions()
                .transform(CenterCrop())
                .transform(RoundedCorners(Garnetix.getDimen(R.dimen.margin_12dp)))

            background?.let {
                // With into(view), Glide replaces the earlier request for a recycled view, so an
                // old image doesn't show in a reused row.
                Glide.with(itemView).load(item.backgroundCityTemplate)
                    .apply(glideOptionsCenterCropBackground)
                    .into(it)
            }

            companyBackground?.let {
                Glide.with(itemView).load(item.company?.icon)
                    .apply(glideOptionsCenterCropCompanyImage)
                    .into(it)
            }

            textPrice.text = item.uIPrice
            textDiscount.text = item.uIDiscount
            companyName.text = item.company?.companyName
            // A missing company or rating sets null text, which shows an empty field.
            companyRating.text = item.company?.rating?.toString()

            // The listener is set again on each bind, so a recycled holder reports the item it
            // currently shows.
            itemView.setOnClickListener { listener.onClickItem(item) }
        }
    }

    interface CertificateCityTemplateItemClickListener {
        fun onClickItem(item: CertificateCityTemplateForm)
    }
}
