package ru.garnetix.migration.entity

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A chat dialog between the client and a company. The favourite flag is read as a property and
 * through isFavorite()/setFavorite(); the JVM names of the property's accessors differ so both fit.
 */
@Parcelize
class Dialog(
    var id: Int = 0,
    var icon: String? = null,
    var shortName: String? = null,
    var dialogName: String? = null,
    var userCount: Int = 0,
    var company: Company? = null,
    var client: Boolean = true,
    var online: Boolean = false,
    @get:JvmName("favoriteValue") @set:JvmName("favoriteValue")
    var isFavorite: Boolean = false,
    var isNotifyEnabled: Boolean = true,
    var badges: Int = 0,
    var updated: Long = 0,
    var message: Message? = null
) : Parcelable {

    /** A local dialog not yet on the server. */
    constructor(name: String?, online: Boolean) : this(dialogName = name, online = online)

    fun isClient(): Boolean = client

    fun isOnline(): Boolean = online

    fun isFavorite(): Boolean = isFavorite

    fun setFavorite(favorite: Boolean) {
        isFavorite = favorite
    }
}
