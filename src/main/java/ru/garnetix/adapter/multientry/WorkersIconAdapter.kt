/*
 * Binds each Worker to a list_item_worker_icon row showing the username and a circle-cropped photo
 * loaded by Glide, with no click handling. setWorkerList keeps the given list itself and redraws
 * all rows, so later edits to that list appear only after another notify.
 */
package ru.garnetix.adapter.multientry

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import ru.garnetix.R
import ru.garnetix.migration.entity.Worker

/** The workers of an entry: photo and name. */
class WorkersIconAdapter : RecyclerView.Adapter<WorkersIconAdapter.Holder>() {

    private var workers = ArrayList<Worker>()

    fun setWorkerList(workers: ArrayList<Worker>) {
        this.workers = workers
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_worker_icon, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val worker = workers[position]
        holder.name.text = worker.username
        // Circle cropping is set as a default option on the request manager before the photo
        // loads.
        Glide.with(holder.itemView).applyDefaultRequestOptions(RequestOptions.circleCropTransform())
            .load(worker.image).into(holder.icon)
    }

    override fun getItemCount() = workers.size

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.worker_icon)
        val name: TextView = view.findViewById(R.id.tvWorkerName)
    }
}
