/*
 * Carries a Booking list in BaseResponse; bookings stays null unless the answer sets it.
 */
package ru.garnetix.migration.entity.retrofit.response

import ru.garnetix.migration.entity.groupservice.Booking

class PlaceListResponse : BaseResponse<PlaceListResponse.Data>() {
    class Data(var bookings: List<Booking>? = null)
}
