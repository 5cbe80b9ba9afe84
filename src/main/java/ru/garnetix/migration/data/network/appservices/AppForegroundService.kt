package ru.garnetix.migration.data.network.appservices

import android.app.Activity
import android.app.Application
import android.os.Bundle
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import ru.garnetix.Garnetix
import ru.garnetix.migration.data.RepositoryImpl
import ru.garnetix.preferences.Preferences

/**
 * Tells the server when the app comes to the foreground (app/active/) and goes to the background
 * (app/background/), for a signed-in user: the app is in the foreground while any of its
 * activities is started.
 */
object AppForegroundService : Application.ActivityLifecycleCallbacks {

    private var app: Application? = null
    private var startedActivities = 0

    /** Set when the app went to the background; read once by Garnetix.fromBackground. */
    var wentToBackground = false

    @JvmStatic
    fun start() {
        val current = Garnetix.appContext as Application
        if (app === current) return
        app = current
        startedActivities = 0
        current.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityStarted(activity: Activity) {
        if (startedActivities++ == 0) report(RepositoryImpl.getInstance().doAppInForegroundApiCall())
    }

    override fun onActivityStopped(activity: Activity) {
        if (--startedActivities == 0 && !activity.isChangingConfigurations) {
            wentToBackground = true
            report(RepositoryImpl.getInstance().doAppInBackgroundApiCall())
        }
    }

    private fun report(call: Single<*>) {
        if (!Preferences.getInstance().isUserAuthenticated) return
        call.subscribeOn(Schedulers.io()).subscribe({}, {})
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
