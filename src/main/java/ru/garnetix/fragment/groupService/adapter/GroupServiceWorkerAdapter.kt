/*
 * Shows workers with a circle-cropped image loaded by Glide and their username. A tap gives the
 * callback the Worker itself, not a position. setAll replaces the contents with a copy of the
 * given list.
 */
package ru.garnetix.fragment.groupService.adapter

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

/**
 * The workers who lead a group service, with image and name; a tap reports the worker.
 */
class GroupServiceWorkerAdapter(private val click: (Worker) -> Unit) :
    RecyclerView.Adapter<GroupServiceWorkerAdapter.WorkerVH>() {

    private val items = ArrayList<Worker>()

    fun setAll(workers: List<Worker>) {
        items.clear()
        items.addAll(workers)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        WorkerVH(LayoutInflater.from(parent.context).inflate(R.layout.list_item_group_service_worker, parent, false))

    override fun onBindViewHolder(holder: WorkerVH, position: Int) {
        val worker = items[position]
        holder.name.text = worker.username
        // Loading into the same ImageView replaces any earlier request for it, so a recycled row
        // does not keep the previous worker's image.
        Glide.with(holder.itemView).load(worker.image)
            .apply(RequestOptions.circleCropTransform()).into(holder.image)
    }

    override fun getItemCount() = items.size

    inner class WorkerVH(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.image)
        val name: TextView = view.findViewById(R.id.name)

        init {
            // The worker is looked up by the row's position at tap time, not by the one it was
            // bound with.
            view.setOnClickListener { click(items[bindingAdapterPosition]) }
        }
    }
}
