/*
 * Shows a company's reviews as a horizontally paged list with an overall rating bar and text, plus
 * buttons to add a review, file a complaint and see more. Clicks are fanned out to whichever
 * registered events implement ReviewClickListener, CollectionClickListener or MoreClickListener.
 * onCreateView builds the pager and adapter once, and onBindView later pushes the items, rating
 * and visibility into them. onActivityResult edits the shared items list, count and rating in
 * place when a review is deleted or added, then refreshes the views.
 */
package ru.garnetix.view.company

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.adapter.review.ReviewPagerAdapter
import ru.garnetix.fragment.review.AddReviewFragment
import ru.garnetix.fragment.review.ReviewsFragment
import ru.garnetix.listener.SimpleItemClickListener
import ru.garnetix.listener.company.CollectionClickListener
import ru.garnetix.listener.company.MoreClickListener
import ru.garnetix.listener.company.ReviewClickListener
import ru.garnetix.migration.common.getParcelable
import ru.garnetix.migration.entity.Rating
import ru.garnetix.migration.entity.Review

class ReviewsWidget(context: Context) : CompanyWidget<Review>(context) {

    private var adapter: ReviewPagerAdapter? = null
    /**
     * Starts at zero value and zero count, and is mutated in place by setRating and by the add and
     * delete result handlers, never replaced.
     */
    private val rating: Rating = Rating(0f, 0)
    private var ratingBar: RatingBar? = null
    private var ratingText: TextView? = null

    override val tag: String get() {
        return "ReviewsWidget"
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?): View? {
        // With attachToRoot true, inflate returns the container itself, so bind is the container
        // and the lookups below search all of it.
        val bind = inflater?.inflate(R.layout.view_company_reviews, container, true)

        val view = bind?.findViewById(R.id.reviews_pager) as ViewPager?

        bind?.findViewById<View>(R.id.add_review)?.setOnClickListener {
            // Every registered ReviewClickListener is told, not just the first one found.
            events?.forEach {
                if (it is ReviewClickListener) {
                    it.addReview()
                }
            }
        }

        bind?.findViewById<View>(R.id.add_complaint)?.setOnClickListener {
            events?.forEach {
                if (it is ReviewClickListener) {
                    it.addComplaint()
                }
            }
        }

        // The adapter starts without items; onBindView and the result handlers hand it the list
        // later.
        adapter =
                ReviewPagerAdapter(
                        createItemClick()
                )

        view?.adapter = adapter

        ratingBar = bind?.findViewById(net.garnetix.promnem.R.id.rating_bar)
        ratingText = bind?.findViewById(net.garnetix.promnem.R.id.rating)

        // Side padding with clipToPadding off lets the neighbouring pages show at the edges, here
        // 16dp on each side with 4dp between pages.
        view?.clipToPadding = false
        val padding: Int = Garnetix.getDimen(R.dimen.margin_16dp)
        view?.pageMargin = Garnetix.getDimen(R.dimen.margin_4dp)
        view?.setPadding(padding, 0, padding, 0)
        return bind
    }

    private fun createItemClick(): SimpleItemClickListener? {
        // The clicked view's id picks the action, and position indexes items, which lines up with
        // the pager because the same list is given to the adapter.
        return SimpleItemClickListener { view, position ->
            events?.forEach {
                if (it is ReviewClickListener) {
                    if (view.id == R.id.ll_review_layout) {
                        it.onItemClicked(position)
                    }
                    if (view.id == net.garnetix.promnem.R.id.iv_delete) {
                        it.onDeleteClicked(items[position])
                    }
                    if (view.id == net.garnetix.promnem.R.id.btnComplaint) {
                        it.onComplaintClicked(items[position])
                    }
                }
            }
        }
    }

    private val albumClick: CollectionClickListener?
        get() {
            // Returns the first CollectionClickListener among events, or null if there is none.
            events?.forEach {
                if (it is CollectionClickListener) {
                    return it
                }
            }
            return null
        }

    override fun onBindView() {
        adapter?.albumClick = albumClick
        setupRating()
        setupVisibility()
        setupCount()
        containerView?.findViewById<View>(R.id.more_button)?.setOnClickListener {
            events?.forEach {
                if (it is MoreClickListener) {
                    it.onMoreClick(tag)
                }
            }
        }

        adapter?.items = items
    }

    override fun initCallbacks() {}

    /**
     * An empty list hides both the pager and the rating area, while the more button stays visible
     * either way.
     */
    private fun setupVisibility() {
        containerView?.findViewById<View>(R.id.reviews_pager)?.visibility =
            if (this.items.isNotEmpty()) View.VISIBLE else View.GONE
        containerView?.findViewById<View>(R.id.rating_area)?.visibility =
            if (this.items.isNotEmpty()) View.VISIBLE else View.GONE
        containerView?.findViewById<View>(R.id.more_button)?.visibility = View.VISIBLE

    }

    private fun setupRating() {
        ratingBar?.rating = rating.value
        ratingText?.text = rating.formatRating
    }

    override fun onActivityResult(requestCode: Int, data: Intent?) {
        // 8: a review was deleted
        if (requestCode == ReviewsFragment.DELETE_REVIEW) {
            onDeleteCodeReceived(data)
        }
        // 88: a review was added
        if (requestCode == AddReviewFragment.ADD_REVIEW) {
            onAddCodeReceived(data)
        }
        // Both are rerun after any result, so deleting the last review hides the pager and rating
        // area.
        setupVisibility()
        setupRating()
    }

    override fun getTitle(): String {
        return Garnetix.getStr(R.string.reviews)
    }

    private fun onDeleteCodeReceived(data: Intent?) {
        val review = data?.getParcelable("review", Review::class.java)
        // A null review matches nothing, so the list and the count are left unchanged.
        items.removeIf { review != null && it.id == review.id }
        adapter?.items = items
        review?.let {
            rating.removeRating(it.rating)
            count -= 1
        }
        requestLayout()
    }

    private fun onAddCodeReceived(data: Intent?) {
        val review = data?.getParcelable("review", Review::class.java)
        // Example: with one own review among ten and count 10, the old one is taken out of the
        // rating and count (9), the new one goes first in the list, and count returns to 10.
        if (review != null) {
            // the user's previous review is replaced by the new one, in the count and rating too
            this.items.filter { it.my }.forEach { rating.removeRating(it.rating); count -= 1 }
            this.items.removeIf { it.my }
            this.items.add(0, review)
            adapter?.items = items
            rating.addRating(review.rating)
            count += 1
            requestLayout()
        }
    }

    /**
     * The rating's count is taken from the widget's count as it stands at the time of this call.
     */
    fun setRating(rating: Float) {
        this.rating.value = rating
        this.rating.count = count
    }

}
