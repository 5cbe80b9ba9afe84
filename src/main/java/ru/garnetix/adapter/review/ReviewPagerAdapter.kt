package ru.garnetix.adapter.review

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import ru.garnetix.R
import ru.garnetix.listener.SimpleItemClickListener
import ru.garnetix.listener.company.CollectionClickListener
import ru.garnetix.migration.entity.Review

/**
 * The company page's review cards. A tap on the card, its delete button (own review) or its
 * complaint button (others) reports that view and the card's position.
 */
class ReviewPagerAdapter(private val listener: SimpleItemClickListener?) : PagerAdapter() {

    var albumClick: CollectionClickListener? = null

    var items: ArrayList<Review> = ArrayList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getCount(): Int = items.size

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    // Pages are rebuilt on every change, so a removed review does not linger.
    override fun getItemPosition(obj: Any): Int = POSITION_NONE

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(container.context).inflate(R.layout.item_review, container, false)
        val review = items[position]
        bindReview(view, review, albumClick)
        view.findViewById<View>(R.id.iv_delete).visibility = if (review.my) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.btnComplaint).visibility = if (review.my) View.GONE else View.VISIBLE
        listOf(R.id.ll_review_layout, R.id.iv_delete, R.id.btnComplaint).forEach { id ->
            view.findViewById<View>(id).setOnClickListener { listener?.onItemClick(it, position) }
        }
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}
