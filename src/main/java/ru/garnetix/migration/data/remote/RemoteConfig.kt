package ru.garnetix.migration.data.remote

import android.content.Context
import ru.garnetix.migration.data.preferences.PreferencesImpl

/**
 * The app's remote settings. The only one is the server address, kept in PreferencesImpl.dns;
 * there is no remote source to refresh it from, so it answers at once with what is stored. It
 * always calls back, so the splash goes on.
 */
class RemoteConfig private constructor(private val context: Context) {

    interface DnsCallback {
        fun onResult(success: Boolean)
    }

    fun run(callback: DnsCallback) {
        callback.onResult(!PreferencesImpl.getInstance().dns.isNullOrEmpty())
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context) = RemoteConfig(context.applicationContext)
    }
}
