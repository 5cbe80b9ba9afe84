package ru.garnetix.migration.entity.retrofit.response

import ru.garnetix.migration.entity.Review

/** A page of reviews, and the user's own reviews. */
class ReviewsResponse : BaseResponse<ReviewsResponse.Data>() {
    class Data(var reviews: ArrayList<Review>? = null, var myReviews: ArrayList<Review>? = null)
}
