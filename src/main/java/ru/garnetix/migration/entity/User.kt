package ru.garnetix.migration.entity

/**
 * The signed-in user. After a social sign-in with no account yet, [id] is 0 and [code] carries
 * the key that the phone step binds.
 */
class User(
    var id: Int = 0,
    var name: String? = null,
    var phone: String? = null,
    var icon: String? = null,
    var code: String = "",
    /** The session token of a signed-in user. */
    var token: String? = null
)
