package ru.garnetix.migration.entity.retrofit.response

/** The answer to a group booking: only isError and error matter. */
class ConfirmBookingResponse : BaseResponse<Any>()
