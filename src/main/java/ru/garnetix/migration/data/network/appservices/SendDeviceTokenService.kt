package ru.garnetix.migration.data.network.appservices

import io.reactivex.schedulers.Schedulers
import ru.garnetix.migration.data.RepositoryImpl
import ru.garnetix.preferences.Preferences

/**
 * Sends the stored push device token, if any, to the server after sign-in.
 */
object SendDeviceTokenService {

    @JvmStatic
    fun start() {
        val token = Preferences.getInstance().deviceToken
        if (token.isNullOrEmpty() || !Preferences.getInstance().isUserAuthenticated) return
        RepositoryImpl.getInstance().apiSendDeviceToken(token, "android")
            .subscribeOn(Schedulers.io())
            .subscribe({}, {})
    }
}
