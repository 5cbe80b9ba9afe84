/*
 * Shows a list of image sources as pages of a RecyclerPagerAdapter, loading each string into its
 * item view with Glide and passing clicks to an optional listener.
 */
package ru.garnetix.migration.module.navigation.catalog

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import ru.garnetix.R
import ru.garnetix.adapter.RecyclerPagerAdapter
import ru.garnetix.listener.SimpleItemClickListener

class BackgroundsAdapter(val callback: SimpleItemClickListener? = null) :
    RecyclerPagerAdapter<BackgroundsAdapter.BackgroundHolder>() {

    /**
     * Assigning a new list redraws every item; there is no per-item diff.
     */
    var items: List<String> = listOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount() = items.count()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BackgroundHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_background, parent, false)
        return BackgroundHolder(view)
    }

    override fun onBindViewHolder(holder: BackgroundHolder, position: Int) {
        holder.render(position)
    }

    override fun onNotifyItemChanged(viewHolder: ViewHolder) {

    }

    inner class BackgroundHolder(itemView: View) : RecyclerPagerAdapter.ViewHolder(itemView) {

        init {
            // The position is read when the click happens, so it follows later moves; with no
            // callback, clicks do nothing.
            itemView.setOnClickListener { callback?.onItemClick(itemView, adapterPosition) }
        }

        fun render(position: Int) {
            // The inflated item's root must be an ImageView, because the view is cast to one.
            Glide.with(itemView)
                .load(items[position])
                .apply(RequestOptions.centerCropTransform())
                .into(itemView as ImageView)
        }

    }
}
