/*
 * Lays out reviews under sticky headers in two groups, row 0 and the rest. When there is no own
 * review, row 0 uses the invite layout. Every other row uses item_review, filled by bindReview,
 * which ReviewPagerAdapter also uses. Other reviews are found again by filtering items on each
 * count and bind, so items may contain the user's own review.
 */
package ru.garnetix.adapter.review

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.adapter.GalleryAdapter
import ru.garnetix.listener.SimpleItemClickListener
import ru.garnetix.listener.company.CollectionClickListener
import ru.garnetix.migration.common.recycler.sticky.StickyRecyclerHeadersAdapter
import ru.garnetix.migration.entity.Review

/**
 * All reviews of a company. Row 0 is the user's own review (with a delete button), or an invite to
 * write one; the others follow, the user's own left out of them. Clicks report the view and: 0 for the
 * invite and the delete button, the index in the review list for a complaint.
 */
class ReviewAdapter(
    private val listener: SimpleItemClickListener,
    private val albumClick: CollectionClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {

    private val items = ArrayList<Review>()
    private var myReview: Review? = null

    fun addItems(reviews: ArrayList<Review>) {
        items.addAll(reviews)
        notifyDataSetChanged()
    }

    fun setItems(reviews: ArrayList<Review>) {
        items.clear()
        items.addAll(reviews)
        notifyDataSetChanged()
    }

    fun setMyReview(review: Review?) {
        myReview = review
        notifyDataSetChanged()
    }

    fun removeIf(id: Int) {
        // Removes the review from both the list and the own-review slot without notifying; a later
        // set call or notify redraws the rows.
        items.removeIf { it.id == id }
        if (myReview?.id == id) myReview = null
    }

    private fun others() = items.filter { !it.my }

    /**
     * Row 0 adds one row to the others: 5 reviews, one of them the user's own, give 4 others and 5
     * rows.
     */
    override fun getItemCount(): Int = others().size + 1

    /**
     * Type 0 is the invite; type 1 covers the own review at row 0 and every other review.
     */
    override fun getItemViewType(position: Int): Int = if (position == 0 && myReview == null) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = if (viewType == 0) R.layout.item_review_invite else R.layout.item_review
        return object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position == 0 && myReview == null) {
            holder.itemView.setOnClickListener { listener.onItemClick(it, 0) }
            return
        }
        // The !! holds because row 0 with no own review has already returned above.
        val review = if (position == 0) myReview!! else others()[position - 1]
        bindReview(holder.itemView, review, albumClick)
        holder.itemView.findViewById<View>(R.id.iv_delete).apply {
            visibility = if (position == 0) View.VISIBLE else View.GONE
            setOnClickListener { listener.onItemClick(it, 0) }
        }
        holder.itemView.findViewById<View>(R.id.btnComplaint).apply {
            visibility = if (position == 0) View.GONE else View.VISIBLE
            // The index is the review's place in items, not position - 1: with items [B, A(own),
            // C], row 1 is B and reports 0, and row 2 is C and reports 2.
            setOnClickListener { listener.onItemClick(it, items.indexOf(review)) }
        }
    }

    override fun getHeaderId(position: Int): Long = if (position == 0) 0L else 1L

    override fun onCreateHeaderViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_sticky_header, parent, false)) {}

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as TextView).text = Garnetix.getStr(if (position == 0) R.string.my_review else R.string.all_reviews)
    }
}

/** Fills a review row (item_review): author, rating, text and photos. */
internal fun bindReview(view: View, review: Review, albumClick: CollectionClickListener?) {
    view.findViewById<TextView>(R.id.review_name).text = review.userName
    // A null rating is shown as 0.
    view.findViewById<RatingBar>(R.id.review_rating).rating = (review.rating ?: 0).toFloat()
    view.findViewById<TextView>(R.id.review_text).text = review.text
    val images = review.images ?: ArrayList()
    view.findViewById<RecyclerView>(R.id.review_images).apply {
        visibility = if (images.isEmpty()) View.GONE else View.VISIBLE
        // A new GalleryAdapter is created on each bind; its click passes the image index and the
        // whole image list to albumClick, if one is set.
        adapter = GalleryAdapter { _, i -> albumClick?.onCollectionClicked(i, images) }.apply { setImagesURLs(images) }
    }
}
