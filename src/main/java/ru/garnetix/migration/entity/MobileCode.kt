package ru.garnetix.migration.entity

/** A country with its phone code. */
class MobileCode(
    var iso: String = "",
    var code: String? = null,
    var name: String? = null
)
