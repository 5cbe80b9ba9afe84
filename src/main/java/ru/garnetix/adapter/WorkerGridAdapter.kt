/*
 * Lays out workers as grid cells with a round-cropped photo and a name. setWorkers swaps the list,
 * and a cell tap reports its current position to an optional listener.
 */
package ru.garnetix.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import ru.garnetix.R
import ru.garnetix.listener.SimpleItemClickListener
import ru.garnetix.migration.entity.Worker

/**
 * The company's workers in a grid: photo and name; a tap reports the position.
 */
class WorkerGridAdapter(private val listener: SimpleItemClickListener?) : RecyclerView.Adapter<WorkerGridAdapter.WorkerHolder>() {

    /**
     * Held by reference: setWorkers keeps the caller's list and redraws the grid.
     */
    private var workers: ArrayList<Worker> = ArrayList()

    fun setWorkers(workers: ArrayList<Worker>) {
        this.workers = workers
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = workers.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WorkerHolder =
        WorkerHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_worker_grid, parent, false))

    override fun onBindViewHolder(holder: WorkerHolder, position: Int) {
        val worker = workers[position]
        holder.name.text = worker.username
        // circleCropTransform crops the photo to a circle in the ImageView.
        Glide.with(holder.icon).load(worker.image).apply(RequestOptions.circleCropTransform()).into(holder.icon)
        // With a null listener the cell still takes taps but nothing happens.
        holder.itemView.setOnClickListener { listener?.onItemClick(it, holder.bindingAdapterPosition) }
    }

    class WorkerHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.worker_icon)
        val name: TextView = view.findViewById(R.id.worker_name)
    }
}
