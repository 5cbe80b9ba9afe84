/*
 * Reuses ComplaintFragment's form and request unchanged. Only the factory differs: it adds the
 * review id, so the complaint names that review.
 */
package ru.garnetix.fragment.review

import android.os.Bundle
import ru.garnetix.migration.entity.Review

/**
 * A complaint about one review of a company.
 */
class ComplaintBottomDialog : ComplaintFragment() {

    companion object {
        @JvmStatic
        fun newInstance(review: Review, companyId: Int): ComplaintBottomDialog = ComplaintBottomDialog().apply {
            arguments = Bundle().apply {
                putInt("bsID", companyId)
                putInt("review_id", review.id)
            }
        }
    }
}
