/*
 * Reviews widget callbacks: adding a review or complaint, and acting on one review or a row
 * position.
 */
package ru.garnetix.listener.company

import ru.garnetix.listener.dashboard.DashboardEvent
import ru.garnetix.migration.entity.Review

/** Actions of the reviews widget. */
interface ReviewClickListener : DashboardEvent {
    fun addReview()
    fun addComplaint()
    fun onDeleteClicked(review: Review)
    fun onComplaintClicked(review: Review)
    fun onItemClicked(position: Int)
}
