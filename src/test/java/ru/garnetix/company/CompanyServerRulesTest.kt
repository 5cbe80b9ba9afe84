/*
 * Calls the repository singleton directly, with no screen, and checks the server rules behind the
 * company features. Guests get the "auth" error, a user's second review replaces the first and
 * heads the list, and only a review's author may remove it. Each call blocks on its single result
 * with blockingGet.
 */
package ru.garnetix.company

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.garnetix.ServerRule
import ru.garnetix.migration.data.RepositoryImpl
import ru.garnetix.migration.entity.retrofit.request.ReviewsRequest

/** The rules the company jobs rest on, as the app's repository meets them. */
@RunWith(RobolectricTestRunner::class)
class CompanyServerRulesTest {

    @get:Rule
    val rule = ServerRule()

    /**
     * This is a getter, so each use calls getInstance again.
     */
    private val repository get() = RepositoryImpl.getInstance()

    @Test
    fun guestsCannotChangeFavouritesOrWriteReviews() {
        assertEquals("auth", repository.apiAddToFavorites(1).blockingGet().error.code)
        assertEquals("auth", repository.apiAddReview(1, 5, "Nice").blockingGet().error.code)
    }

    @Test
    fun aNewReviewReplacesTheUsersPreviousOneAndComesFirst() {
        rule.signIn()
        repository.apiAddReview(1, 5, "First").blockingGet()
        val second = repository.apiAddReview(1, 2, "Second").blockingGet().data
        assertTrue(second.my)
        val page = repository.apiLoadReviews(1, ReviewsRequest(20, 0)).blockingGet().data
        assertEquals(listOf("Second"), page.myReviews!!.map { it.text })
        // Three reviews with the user's own first, together with ratingCount 3, show that the
        // first review was replaced rather than added to.
        assertEquals(listOf(true, false, false), page.reviews!!.map { it.my })
        val company = repository.apiLoadCompany(1).blockingGet().data
        assertEquals(3, company.ratingCount)
        // The new rating of 2 replaces the user's 5, alongside the other ratings of 5 and 4: 11 /
        // 3 ≈ 3.667.
        assertEquals((5 + 4 + 2) / 3f, company.rating, 0.001f)
    }

    @Test
    fun onlyTheAuthorRemovesAReview() {
        rule.signIn()
        // Review 1 belongs to another user, so removing it is forbidden.
        assertEquals("forbidden", repository.apiRemoveReview(1).blockingGet().error.code)
        val mine = repository.apiAddReview(1, 4, "Mine").blockingGet().data
        assertFalse(repository.apiRemoveReview(mine.id).blockingGet().isError)
        assertTrue(rule.server.objects("reviews").none { it.get("id").asInt == mine.id })
    }
}
