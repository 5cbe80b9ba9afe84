/*
 * Shows each worker's image, circle-cropped by Glide, with the row view itself as the ImageView.
 * Taps report the view and its current position. setItems copies the given list; null clears it.
 */
package ru.garnetix.fragment.groupService.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import ru.garnetix.R
import ru.garnetix.migration.entity.Worker

/**
 * Round images of the workers of a group service; a tap reports the image and its position.
 */
class GroupServiceWorkerImageAdapter(private val click: (View, Int) -> Unit) :
    RecyclerView.Adapter<GroupServiceWorkerImageAdapter.ImageVH>() {

    private val items = ArrayList<Worker>()

    fun setItems(workers: List<Worker>?) {
        items.clear()
        items.addAll(workers ?: emptyList())
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ImageVH(LayoutInflater.from(parent.context).inflate(R.layout.list_item_group_service_worker_image, parent, false))

    override fun onBindViewHolder(holder: ImageVH, position: Int) {
        // The row layout's root must be an ImageView, since the image goes straight into itemView.
        Glide.with(holder.itemView).load(items[position].image)
            .apply(RequestOptions.circleCropTransform()).into(holder.itemView as ImageView)
    }

    override fun getItemCount() = items.size

    inner class ImageVH(view: View) : RecyclerView.ViewHolder(view) {
        init {
            // The position is read at tap time, so it follows rows that have moved since binding.
            view.setOnClickListener { click(it, bindingAdapterPosition) }
        }
    }
}
