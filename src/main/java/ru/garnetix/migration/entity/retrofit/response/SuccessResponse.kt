package ru.garnetix.migration.entity.retrofit.response

/** An answer whose data nobody reads: only isError and error matter. */
class SuccessResponse : BaseResponse<Any>()
