package ru.garnetix.migration.entity.groupservice

/** The sessions of one group service. */
class ServiceBooking(
    var name: String? = null,
    var bookings: List<Booking>? = null
)
