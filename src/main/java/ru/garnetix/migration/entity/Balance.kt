package ru.garnetix.migration.entity

/** The client's balance at one company. */
class Balance(
    var id: Int = 0,
    var name: String? = null,
    var image: String? = null,
    var balance: Double = 0.0,
    var currency: Currency? = null
)
