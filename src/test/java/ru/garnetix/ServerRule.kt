package ru.garnetix

import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.rules.ExternalResource
import ru.garnetix.migration.data.Api
import ru.garnetix.migration.data.network.RetrofitManager
import ru.garnetix.migration.data.preferences.PreferencesImpl
import ru.garnetix.preferences.Preferences
import ru.garnetix.server.GarnetixServer

/**
 * Starts the server replacement on a free port for a test, points the app's server setting at
 * it, and runs the requests' io work in place, so idling the main looper delivers the answers.
 */
class ServerRule : ExternalResource() {

    lateinit var server: GarnetixServer

    override fun before() {
        server = GarnetixServer()
        val dns = server.start()
        PreferencesImpl.getInstance().dns = dns
        Api.updateDefault(dns)
        RetrofitManager.initClients()
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
    }

    override fun after() {
        RxJavaPlugins.reset()
        server.shutdown()
    }

    /** Signs in as the user of the data file with [id]. */
    fun signIn(id: Int = 1) {
        Preferences.getInstance().token = server.find("users", id)!!.get("token").asString
    }
}
