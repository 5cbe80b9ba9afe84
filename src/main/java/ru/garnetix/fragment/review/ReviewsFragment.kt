/*
 * Shows a company's reviews in a paged list with sticky headers, fetching pages from the API and
 * keeping every loaded review in `reviews` and the user's own reviews in `myReviews`. `onCreate`
 * builds the `Paging` whose `onLoadMore` requests a page for `companyID`. `onViewCreated` sets
 * that id from the arguments, binds the paging, and attaches the adapter and header decoration to
 * the list. Pages are appended to both the list and the adapter, and the first page also sets the
 * highlighted own review and scrolls to the requested position. Adding and deleting reviews come
 * back through `onActivityResult`, which edits both lists and pushes them to the adapter again.
 */
package ru.garnetix.fragment.review

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.functions.Consumer
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.adapter.review.ReviewAdapter
import ru.garnetix.dialog.DeleteDialog
import ru.garnetix.fragment.AlbumFragment
import ru.garnetix.listener.SimpleItemClickListener
import ru.garnetix.listener.company.CollectionClickListener
import ru.garnetix.migration.common.BlankViewModel
import ru.garnetix.migration.common.ErrorView
import ru.garnetix.migration.common.Paging
import ru.garnetix.migration.common.core.BaseAppFragment
import ru.garnetix.migration.common.getParcelable
import ru.garnetix.migration.common.recycler.sticky.StickyRecyclerHeadersDecoration
import ru.garnetix.migration.entity.Company
import ru.garnetix.migration.entity.ImageAdapter
import ru.garnetix.migration.entity.Review
import ru.garnetix.migration.entity.retrofit.request.ReviewsRequest
import ru.garnetix.util.AnalyticsHelper
import ru.garnetix.util.GarnetixUtils

class ReviewsFragment : BaseAppFragment(), ErrorView.ErrorListener {

    /**
     * Held by the fragment rather than the view, so the same adapter is reattached whenever the
     * view is recreated.
     */
    private val reviewAdapter by lazy { ReviewAdapter(createReviewClickListener(), createAlbumClick()) }
    lateinit var paging: Paging
    /**
     * Stays 0 until `onViewCreated` reads "bsID"; every load, add and complaint request uses it.
     */
    private var companyID: Int = 0
    /**
     * All reviews loaded so far, across pages and local additions; the empty label is driven by
     * whether this list is empty.
     */
    private val reviews = ArrayList<Review>()
    /**
     * Replaced whenever a page's response carries a non-null `myReviews`; the first entry is the
     * one the adapter highlights.
     */
    private var myReviews = ArrayList<Review>()

    override val viewModel: BlankViewModel by lazy { ViewModelProvider(this).get(BlankViewModel::class.java) }
    override fun onResume() {
        super.onResume()
        context.setCurrentTitle(Garnetix.getStr(R.string.reviews))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //отправляем в аналитику данные о посещении фрагмента всех отзывов
        AnalyticsHelper.sendView("Все отзывы", this)

        this.paging = object : Paging() {
            override fun onLoadMore(limit: Int, offset: Int) {
                showProgressBar()
                // Both failure paths pass whether no review has been loaded yet, so the view model
                // can tell a failed first load from a failed later page.
                viewModel.executeQuery(viewModel.repository.apiLoadReviews(companyID, ReviewsRequest(limit, offset)), Consumer { response ->
                    if (response.isError) viewModel.onPagingError(
                        response.error, reviews.isEmpty()
                    )
                    else {
                        hideProgressBar()
                        val loadedReviews = ArrayList<Review>()

                        // An empty page reports a size of zero to the paging, shows the empty
                        // label only when no review was loaded before, and returns early, so
                        // myReviews and the adapter keep what they already had.
                        if (response.data.reviews?.isEmpty() == true) {
                            paging.updateState(loadedReviews.size)
                            setupEmptyVisibility()
                            return@Consumer
                        }

                        // A null `reviews` list skips the early return above, leaves
                        // `loadedReviews` empty, and ends with `updateState(0)`.
                        response.data.reviews?.apply { loadedReviews += this }

                        reviews += loadedReviews
                        setupEmptyVisibility()
                        response.data.myReviews?.let { myReviews = it }

                        reviewAdapter.addItems(loadedReviews)
                        // Only the first page does this: `newInstance(company, 5)` scrolls to item
                        // 5 once that page has been added.
                        if (paging.offset == 0) {
                            val position = arguments?.getInt("position") ?: 0
                            reviewAdapter.setMyReview(
                                if (myReviews.isNotEmpty()) myReviews[0] else null
                            )

                            requireView().findViewById<RecyclerView>(R.id.rvReviews)?.scrollToPosition(position)
                        }
                        // Called after the adapter has been updated, with the count of reviews
                        // this page brought.
                        paging.updateState(loadedReviews.size)
                    }
                }, Consumer { viewModel.onPagingError(it, reviews.isEmpty()) })
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        //отправляем в аналитику данные о посещении фрагмента всех отзывов
        AnalyticsHelper.sendView("Все отзывы", this)
        return inflater.inflate(R.layout.fragment_reviews, container, false)
    }

    private fun createAlbumClick() = object : CollectionClickListener {
        override fun onCollectionClicked(position: Int, collection: ArrayList<out ImageAdapter>) {
            // Opens the album at the tapped image, with the whole image collection.
            parent.replaceFragment(AlbumFragment.newInstance(position, collection))
        }
    }

    /**
     * Dispatches on the id of the view that was tapped inside the row.
     */
    private fun createReviewClickListener() = SimpleItemClickListener { view, position ->
        when (view.id) {
            net.garnetix.promnem.R.id.invite_button -> {
                if (GarnetixUtils.checkAuth(childFragmentManager)) {
                    AddReviewFragment.newInstance(companyID).show(childFragmentManager)
                }
            }
            net.garnetix.promnem.R.id.btnComplaint -> {
                if (GarnetixUtils.checkAuth(childFragmentManager)) {
                    ComplaintBottomDialog.newInstance(reviews[position], companyID).show(childFragmentManager)
                }
            }
            else -> {
                // Any other view starts a delete; the position is stored because the answer
                // arrives later in `onActivityResult` with `DeleteDialog.DELETE_CODE`.
                clicked = position
                DeleteDialog().apply {
                    header = Garnetix.getStr(R.string.attention)
                    message = Garnetix.getStr(R.string.hint_delete_review)
                }.show(childFragmentManager, "DeleteDialog")
            }
        }
    }

    private var clicked = 0
    // The adapter outlives the view, so the observer of the view's headers is dropped with it.
    private var headersObserver: RecyclerView.AdapterDataObserver? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set before the paging is bound, so the request built in `onLoadMore` targets the right
        // company.
        companyID = arguments?.getInt("bsID") ?: 0
        paging.bindRecyclerView(requireView().findViewById(R.id.rvReviews))

        requireView().findViewById<RecyclerView>(R.id.rvReviews)!!.adapter = reviewAdapter
        val headersDecor = StickyRecyclerHeadersDecoration(reviewAdapter)
        requireView().findViewById<RecyclerView>(R.id.rvReviews)!!.addItemDecoration(headersDecor)
        // Only `onChanged` is overridden, so cached sticky headers are rebuilt on whole-list
        // changes such as `setItems` or `notifyDataSetChanged`.
        reviewAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                headersDecor.invalidateHeaders()
            }
        }.also { headersObserver = it })

        initContent()
    }

    override fun onDestroyView() {
        // Unregistering keeps the surviving adapter from calling into the decoration of a
        // destroyed view.
        headersObserver?.let { reviewAdapter.unregisterAdapterDataObserver(it) }
        super.onDestroyView()
    }

    private fun setupEmptyVisibility() {
        // `requireView` throws when there is no view, so this must run only while the view exists.
        requireView().findViewById<TextView>(R.id.no_reviews)?.visibility = if (reviews.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun initContent() {
        // Runs when the view is recreated with data already cached; on a first creation `reviews`
        // is empty and the paging fills the list.
        if (reviews.isNotEmpty()) {
            requireView().findViewById<RelativeLayout>(R.id.reviews_area)!!.visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.rvReviews)!!.visibility = View.VISIBLE
            reviewAdapter.setItems(reviews)
            reviewAdapter.setMyReview(
                if (myReviews.isNotEmpty()) myReviews[0] else null
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == DELETE_REVIEW) {
            // Uses the id of the returned review, or 0 when the extra is missing.
            deleteReview(data?.getParcelable("review", Review::class.java)?.id ?: 0)
            setupEmptyVisibility()
        }
        if (requestCode == AddReviewFragment.ADD_REVIEW) {
            data?.getParcelable("review", Review::class.java)?.let {
                // A newly added review goes to the top of both lists, and the whole list is handed
                // to the adapter again.
                reviews.add(0, it)
                myReviews.add(0, it)
                reviewAdapter.setItems(reviews)

                reviewAdapter.setMyReview(
                    if (myReviews.isNotEmpty()) myReviews[0] else null
                )
                setupEmptyVisibility()
            }
        }

        if (requestCode == DeleteDialog.DELETE_CODE) {
            // position 0 is the user's own review, the rest are shifted by one
            val review = if (clicked == 0) myReviews[0] else reviews[clicked - 1]
            // The removal runs on the server first; local lists change only after a successful
            // response.
            showProgressDialog()
            viewModel.executeQuery(viewModel.repository.apiRemoveReview(review.id), Consumer {
                if (it.isError) {
                    viewModel.onError(it.error)
                } else {
                    hideProgressDialog()
                    // Matching is by id, so every entry with that id is dropped from each list,
                    // whichever instance it is.
                    removeFrom(review, myReviews)
                    removeFrom(review, reviews)
                    reviewAdapter.setItems(reviews)
                    reviewAdapter.setMyReview(
                        if (myReviews.isNotEmpty()) myReviews[0] else null
                    )
                    val intent = Intent().apply {
                        putExtra("review", review)
                        putExtra("bsID", arguments?.getInt("bsID"))
                    }
                    // Reports the deletion to the hosting activity under `DELETE_REVIEW`, with the
                    // review and company id as extras.
                    context.onActivityResult(DELETE_REVIEW, Activity.RESULT_OK, intent)
                }
            }, Consumer {
                viewModel.onError(it)
            })
        }
    }


    private fun removeFrom(review: Review, array: ArrayList<Review>) {
        // Removes every element with a matching id; a missing id leaves the list unchanged.
        array.removeIf { it.id == review.id }
    }

    /**
     * Updates only the adapter and `reviews`, leaving `myReviews` as it is; the full refresh also
     * rebuilds the sticky headers through the observer.
     */
    fun deleteReview(deletedID: Int) {
        reviewAdapter.removeIf(deletedID)
        reviews.removeIf { it.id == deletedID }
        reviewAdapter.notifyDataSetChanged()
    }

    companion object {
        const val DELETE_REVIEW = 8
        @JvmStatic
        fun newInstance(company: Company, position: Int): ReviewsFragment {
            return ReviewsFragment().apply {
                arguments = Bundle().apply {
                    putInt("bsID", company.id)
                    putString("name", company.name)
                    putInt("position", position)
                    putString("name", company.name)
                    putString("address", company.categoriesString)
                    putString("image", company.images?.big)
                }
            }
        }
    }

    override fun onReloadView() {
        // A retry from the error view asks the paging to load again.
        paging.load()
    }
}
