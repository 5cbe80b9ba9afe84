/*
 * Lets pager pages be built like RecyclerView rows: a subclass makes a holder, binds it to a
 * position and tells how to refresh it. instantiateItem creates, binds and attaches a holder, then
 * keeps it in a live list until destroyItem removes it. notifyDataSetChanged refreshes every live
 * holder in place instead of rebuilding pages.
 */
package ru.garnetix.adapter

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

/**
 * A PagerAdapter written like a RecyclerView adapter: one view holder per page.
 */
abstract class RecyclerPagerAdapter<VH : RecyclerPagerAdapter.ViewHolder> : PagerAdapter() {

    open class ViewHolder(val itemView: View) {
        /**
         * Stays -1 until instantiateItem sets it; only this adapter may change it.
         */
        var adapterPosition: Int = -1
            internal set
    }

    /**
     * The pages now attached to the pager; each holder is added in instantiateItem and removed in
     * destroyItem.
     */
    private val holders = ArrayList<VH>()

    abstract fun getItemCount(): Int

    abstract fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH

    abstract fun onBindViewHolder(holder: VH, position: Int)

    abstract fun onNotifyItemChanged(viewHolder: ViewHolder)

    override fun getCount() = getItemCount()

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // No view types here: the viewType passed is always 0.
        val holder = onCreateViewHolder(container, 0)
        holder.adapterPosition = position
        onBindViewHolder(holder, position)
        container.addView(holder.itemView)
        holders.add(holder)
        // The holder is the page's key object, which destroyItem and isViewFromObject cast back to
        // reach its view.
        return holder
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView((item as ViewHolder).itemView)
        holders.remove(item)
    }

    override fun isViewFromObject(view: View, item: Any) = (item as ViewHolder).itemView === view

    /**
     * Pages are not rebuilt when the data changes; instead each live holder gets
     * onNotifyItemChanged so the subclass can rebind it where it is.
     */
    override fun notifyDataSetChanged() {
        super.notifyDataSetChanged()
        holders.forEach { onNotifyItemChanged(it) }
    }
}
