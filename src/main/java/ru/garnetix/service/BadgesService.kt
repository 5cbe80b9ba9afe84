package ru.garnetix.service

import android.content.Context
import android.content.Intent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import ru.garnetix.migration.data.RepositoryImpl
import ru.garnetix.migration.util.BadgesHolder

/**
 * Refreshes the unread counters from the server into BadgesHolder.
 */
class BadgesService {

    companion object {

        @JvmStatic
        fun enqueueWork(context: Context, work: Intent) {
            RepositoryImpl.getInstance().apiLoadBadges()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ if (!it.isError) BadgesHolder.setBadgesData(it.data) }, {})
        }
    }
}
