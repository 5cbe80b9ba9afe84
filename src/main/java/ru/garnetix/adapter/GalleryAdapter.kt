/*
 * Binds a list of images to square thumbnail views, loading each one's small version through
 * Glide. A tap hands the listener the row's current position, which the caller maps back to the
 * same list it passed to setImagesURLs.
 */
package ru.garnetix.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import ru.garnetix.R
import ru.garnetix.listener.SimpleItemClickListener
import ru.garnetix.migration.entity.Image

/**
 * A strip of image thumbnails; a tap reports the image's position.
 */
class GalleryAdapter(private val listener: SimpleItemClickListener) : RecyclerView.Adapter<GalleryAdapter.ImageHolder>() {

    /**
     * Held by reference: setImagesURLs keeps the caller's list and redraws every row.
     */
    private var images: ArrayList<Image> = ArrayList()

    fun setImagesURLs(images: ArrayList<Image>) {
        this.images = images
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = images.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageHolder =
        ImageHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_gallery_image, parent, false))

    override fun onBindViewHolder(holder: ImageHolder, position: Int) {
        val image = holder.itemView as ImageView
        // Only the small version is loaded here; the full image is left to whatever handles the
        // tap.
        Glide.with(image).load(images[position].small).into(image)
        // The position is read when the tap happens, not when the row is bound, so it follows the
        // row after moves; RecyclerView gives NO_POSITION (-1) if the row is no longer in the
        // adapter.
        image.setOnClickListener { listener.onItemClick(it, holder.bindingAdapterPosition) }
    }

    class ImageHolder(view: View) : RecyclerView.ViewHolder(view)
}
