/*
 * Drives the reviews widget on Garnet Beauty's page and the full reviews list. It covers adding a
 * review and the recomputed rating, the user's own review placed first and then deleted, paging
 * that ends on an empty page, and a complaint. Sheets and dialogs are found by class simple name
 * among the child fragments of the screen that showed them, then filled and submitted through
 * their views. Results are checked in the rule's server records and request log.
 */
package ru.garnetix.company

import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.garnetix.R
import ru.garnetix.fragment.CompanyFragmentV2
import ru.garnetix.fragment.review.ReviewsFragment

/** Reviews paged with the user's own first, add (the rating follows), delete, complain. */
@RunWith(RobolectricTestRunner::class)
class ReviewsTest : CompanyTestBase() {

    /**
     * Matches on the simple class name and takes the first match; first throws
     * NoSuchElementException if no such fragment is showing.
     */
    private fun dialog(page: androidx.fragment.app.Fragment, name: String): DialogFragment =
        page.childFragmentManager.fragments.first { it.javaClass.simpleName == name } as DialogFragment

    /** Rates and sends a review on the AddReviewFragment sheet that [page] shows. */
    private fun sendReview(page: androidx.fragment.app.Fragment, rating: Float, text: String) {
        val sheet = dialog(page, "AddReviewFragment").requireView()
        sheet.findViewById<RatingBar>(R.id.rating_bar).rating = rating
        sheet.findViewById<EditText>(R.id.review_text).setText(text)
        sheet.findViewById<TextView>(R.id.send_button).performClick()
        idle()
    }

    @Test
    fun addedReviewChangesTheRating() {
        rule.signIn()
        val page = openCompany()
        // Two reviews averaging 4.5 sum to 9; a third rating of 3 gives (9 + 3) / 3 = 4.0.
        assertEquals("4.5", (widgetView(page, "ReviewsWidget", R.id.rating) as TextView).text.toString())
        widgetView(page, "ReviewsWidget", R.id.add_review).performClick()
        idle()
        sendReview(page, 3f, "Fine")
        // Exactly one review from user 1 may exist, and it stores the rating 3.
        assertEquals(3, reviews().single { it.get("user").asInt == 1 }.get("rating").asInt)
        assertEquals("4.0", (widgetView(page, "ReviewsWidget", R.id.rating) as TextView).text.toString())
    }

    @Test
    fun ownReviewComesFirstAndIsDeleted() {
        rule.signIn()
        // Review 10 belongs to user 1 and is rated 2; it is added before the page loads, so the
        // list opens with it.
        rule.server.list("reviews").add(JsonObject().apply {
            addProperty("id", 10); addProperty("company", 1); addProperty("user", 1)
            addProperty("userName", "Anna"); addProperty("rating", 2); addProperty("text", "Mine")
        })
        val page = openCompany()
        widgetView(page, "ReviewsWidget", R.id.more_button).performClick()
        idle()
        val reviewsPage = top() as ReviewsFragment
        val list = reviewsPage.requireView().findViewById<RecyclerView>(R.id.rvReviews)
        list.measure(0, 0); list.layout(0, 0, 1080, 5000)
        val own = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Mine", own.findViewById<TextView>(R.id.review_text).text.toString())
        // Three rows, with the user's own review at position 0.
        assertEquals(3, list.adapter!!.itemCount)
        own.findViewById<android.view.View>(R.id.iv_delete).performClick()
        idle()
        // The delete icon opens a DeleteDialog, and its OK button sends the removal, which the log
        // records as a GET.
        dialog(reviewsPage, "DeleteDialog").requireView().findViewById<TextView>(R.id.ok_button).performClick()
        idle()
        assertTrue(reviews().none { it.get("id").asInt == 10 })
        assertTrue("GET /api/review/remove/" in rule.server.log)
        // A review written from the list shows once, first.
        list.measure(0, 0); list.layout(0, 0, 1080, 5000)
        // Row 0 is tapped to open the add-review sheet that sendReview fills.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        sendReview(reviewsPage, 4f, "Again")
        list.measure(0, 0); list.layout(0, 0, 1080, 5000)
        // The list is back to three rows with "Again" first, so the new review appears once and
        // not also further down.
        assertEquals(3, list.adapter!!.itemCount)
        assertEquals("Again", list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.review_text).text.toString())
    }

    @Test
    fun anEmptyLastPageKeepsTheList() {
        // 20 reviews fill the first page exactly, so the next page comes back empty.
        for (id in 11..28) rule.server.list("reviews").add(JsonObject().apply {
            addProperty("id", id); addProperty("company", 1); addProperty("user", 2)
            addProperty("userName", "Maria"); addProperty("rating", 5); addProperty("text", "Visit $id")
        })
        // Ids 11 to 28 add 18 reviews by user 2 to the company's two, and no one signs in for this
        // test.
        val page = openCompany()
        widgetView(page, "ReviewsWidget", R.id.more_button).performClick()
        idle()
        val reviewsPage = top() as ReviewsFragment
        val list = reviewsPage.requireView().findViewById<RecyclerView>(R.id.rvReviews)
        // Scrolling to position 20, past the last review, makes the list ask for the next page.
        list.scrollToPosition(20)
        list.measure(0, 0); list.layout(0, 0, 1080, 5000)
        idle()
        // There are two review requests, the second returning nothing; the list keeps its 21 rows,
        // and the empty-state text stays hidden.
        assertEquals(2, rule.server.log.count { it.startsWith("GET /api/company/reviews/1") })
        assertEquals(21, list.adapter!!.itemCount)
        assertEquals(android.view.View.GONE, reviewsPage.requireView().findViewById<TextView>(R.id.no_reviews).visibility)
    }

    @Test
    fun complaintAboutTheCompanyReachesTheServer() {
        rule.signIn()
        val page: CompanyFragmentV2 = openCompany()
        widgetView(page, "ReviewsWidget", R.id.add_complaint).performClick()
        idle()
        val sheet = dialog(page, "ComplaintFragment").requireView()
        sheet.findViewById<EditText>(R.id.complaint_text).setText("Rude staff")
        sheet.findViewById<TextView>(R.id.send_button).performClick()
        idle()
        // Exactly one complaint must be stored, carrying the typed text and company 1.
        val complaint = rule.server.objects("complaints").single()
        assertEquals("Rude staff", complaint.get("text").asString)
        assertEquals(1, complaint.get("company").asInt)
    }
}
