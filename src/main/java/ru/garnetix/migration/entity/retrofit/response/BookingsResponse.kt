package ru.garnetix.migration.entity.retrofit.response

import ru.garnetix.migration.entity.groupservice.ServiceBooking

/** The sessions of a group service, grouped. */
class BookingsResponse : BaseResponse<ArrayList<ServiceBooking>>()
