package ru.garnetix.migration.common.core

import ru.garnetix.migration.util.BadgesHolder
import ru.garnetix.preferences.Preferences

/**
 * The session as a whole, shared by the view models.
 */
object Root {

    /** Ends the session on this device: the user, the token and the counters are dropped. */
    fun logout() {
        Preferences.getInstance().logout()
        BadgesHolder.clear()
    }
}
