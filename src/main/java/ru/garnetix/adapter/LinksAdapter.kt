/*
 * Lists the company's links as single text rows showing each link's value. Assigning links,
 * directly or through setLinks, redraws the whole list, and each row's click handler is set once
 * when the holder is made.
 */
package ru.garnetix.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.garnetix.R
import ru.garnetix.migration.entity.company.CompanyInfo

/**
 * The company's links as a row of texts; a tap reports the view and the link's position.
 */
class LinksAdapter(private val click: (View?, Int) -> Unit) : RecyclerView.Adapter<LinksAdapter.LinkHolder>() {

    /**
     * The setter redraws every row, so any assignment of links refreshes the list.
     */
    var links: ArrayList<CompanyInfo.Link> = ArrayList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Kotlin already gives the links property a JVM setter named setLinks with the same signature,
     * so this function needs another JVM name to compile.
     */
    @JvmName("assignLinks")
    fun setLinks(links: ArrayList<CompanyInfo.Link>) {
        this.links = links
    }

    override fun getItemCount() = links.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        LinkHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_link, parent, false) as TextView)

    override fun onBindViewHolder(holder: LinkHolder, position: Int) {
        holder.text.text = links[position].value
    }

    inner class LinkHolder(val text: TextView) : RecyclerView.ViewHolder(text) {
        init {
            // Set once per holder; bindingAdapterPosition is read at tap time, so a reused holder
            // reports the row it now shows.
            text.setOnClickListener { click(it, bindingAdapterPosition) }
        }
    }
}
