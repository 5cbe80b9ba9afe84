/*
 * Shows a row of image thumbnails, each with a delete icon, and passes taps on either to the
 * PhotoClickListener. The adapter only changes its list through setImages and never removes an
 * item itself, so a deletion appears once the caller supplies a new list.
 */
package ru.garnetix.adapter.chat

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import ru.garnetix.R
import ru.garnetix.listener.PhotoClickListener
import ru.garnetix.migration.entity.ServerImage

/**
 * The strip of uploaded attachments waiting to be sent with the next message.
 */
class MessageGalleryAdapter(private val listener: PhotoClickListener) :
    RecyclerView.Adapter<MessageGalleryAdapter.Holder>() {

    private val images = ArrayList<ServerImage>()

    /**
     * Copies the elements instead of keeping the caller's list, so later edits to that list stay
     * off screen until the next call.
     */
    fun setImages(list: ArrayList<ServerImage>) {
        images.clear()
        images.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_message_attachment, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        Glide.with(holder.photo).load(images[position].link).into(holder.photo)
        // The listeners are reset on every bind and read bindingAdapterPosition when tapped, so a
        // recycled holder reports its current row.
        holder.photo.setOnClickListener { listener.onPhotoClick(it, holder.bindingAdapterPosition) }
        holder.delete.setOnClickListener { listener.onDeleteClick(holder.bindingAdapterPosition) }
    }

    override fun getItemCount() = images.size

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val photo: ImageView = view.findViewById(R.id.ivPhoto)
        val delete: ImageView = view.findViewById(R.id.ivDelete)
    }
}
