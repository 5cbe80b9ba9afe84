package ru.garnetix.migration.entity

/** The client's personal discount at one company, in percent. */
class Discount(
    var id: Int = 0,
    var name: String? = null,
    var image: String? = null,
    var discount: Int = 0
)
