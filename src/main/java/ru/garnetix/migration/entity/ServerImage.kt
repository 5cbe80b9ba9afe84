package ru.garnetix.migration.entity

import kotlinx.parcelize.Parcelize

/** An uploaded file as the server stores it: its id and its link. */
@Parcelize
class ServerImage(
    var id: Int = 0,
    var link: String? = null
) : ImageAdapter {
    override val big: String?
        get() = link
}
