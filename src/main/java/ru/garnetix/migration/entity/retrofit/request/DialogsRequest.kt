package ru.garnetix.migration.entity.retrofit.request

/** A page of dialogs updated before [timestamp] (seconds; 0 = the first page). */
class DialogsRequest(timestamp: Long, favorites: Boolean) : HashMap<String, String>() {
    init {
        put("timestamp", timestamp.toString())
        put("favorites", flag(favorites))
    }
}
