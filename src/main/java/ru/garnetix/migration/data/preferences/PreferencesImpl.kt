package ru.garnetix.migration.data.preferences

import android.content.Context
import ru.garnetix.Garnetix

/**
 * Settings of the data layer: the server address (DNS) that RemoteConfig keeps.
 */
class PreferencesImpl private constructor(private val context: Context) {

    private val prefs = context.getSharedPreferences("garnetix_data", Context.MODE_PRIVATE)

    /** The server's base address; by default the server on this machine. */
    var dns: String?
        get() = prefs.getString(KEY_DNS, DEFAULT_DNS)
        set(value) = prefs.edit().putString(KEY_DNS, value).apply()

    companion object {
        private const val KEY_DNS = "dns"
        const val DEFAULT_DNS = "http://127.0.0.1:8080/"

        private var instance: PreferencesImpl? = null

        @JvmStatic
        fun getInstance(): PreferencesImpl = instance?.takeIf { it.context === Garnetix.appContext }
            ?: PreferencesImpl(Garnetix.appContext).also { instance = it }
    }
}
