/*
 * Runs the splash screen and chooses the next activity. After hiding the system bars and animating
 * the splash image, it waits for the RemoteConfig DNS callback, applies the stored DNS to the
 * network layer and starts the foreground service. It then seeds mobile codes when none are
 * cached, or picks a country on first start, and calls checkCityAndStart, which looks up a city
 * for authenticated users with no city id. Every success and error branch shown ends in
 * startGarnetix, which opens the next screen after a one-second delay and finishes this one.
 */
package ru.garnetix.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.animation.AnimationUtils
import android.widget.ImageView

import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.migration.common.core.BaseActivity
import ru.garnetix.migration.data.Api
import ru.garnetix.migration.data.RepositoryImpl
import ru.garnetix.migration.data.network.RetrofitManager
import ru.garnetix.migration.data.network.appservices.AppForegroundService
import ru.garnetix.migration.data.preferences.PreferencesImpl
import ru.garnetix.migration.data.remote.RemoteConfig
import ru.garnetix.migration.entity.retrofit.request.SearchCityRequest
import ru.garnetix.preferences.Preferences
import ru.garnetix.service.BadgesService
import ru.garnetix.util.LocaleHelper

class StartActivity : BaseActivity() {

    override val layoutId = R.layout.activity_start

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    override fun onResume() {
        super.onResume()
        // Badge work is enqueued on every resume, but only for an authenticated user.
        if (Preferences.getInstance().isUserAuthenticated) {
            BadgesService.enqueueWork(this, Intent(this, BadgesService::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView);
        windowInsetsController.hide(WindowInsetsCompat.Type.navigationBars());
        windowInsetsController.hide(WindowInsetsCompat.Type.statusBars());

        hideToolbar()
        findViewById<ImageView>(R.id.ivSplash).startAnimation(AnimationUtils.loadAnimation(
                baseContext, R.anim.zoom_out))

        RemoteConfig.getInstance(this).run(object : RemoteConfig.DnsCallback {
            override fun onResult(success: Boolean) {
                // The success flag is not checked, so the stored DNS is applied and the clients
                // rebuilt however the config run ends. updateDefault runs both before and after
                // initClients.
                val dns = PreferencesImpl.getInstance().dns
                Api.updateDefault(dns)
                RetrofitManager.initClients()
                Api.updateDefault(dns)
                AppForegroundService.start()

                if (RepositoryImpl.getInstance().mobileCodes.isEmpty()) queryCountries()
                else {
                    // On first start the country code is set to the mobile code whose iso equals
                    // the repository region; with no match the saved code stays.
                    if (!Preferences.getInstance().isStarted) {
                        val findCountry = RepositoryImpl.getInstance().mobileCodes
                                .find { it.iso == RepositoryImpl.getInstance().region }
                        if (findCountry != null) Preferences.getInstance().checkedCountryCode = findCountry.iso
                    }

                    checkCityAndStart()
                }
            }
        })

    }

    private fun getCityModel() {
        val iso2Code = Preferences.getInstance().checkedCountryCode
        // The cached city's name is searched together with the chosen country code.
        val cityName = RepositoryImpl.getInstance().city.name

        compositeDisposable.add(RepositoryImpl.getInstance()
                .apiSearchCity(SearchCityRequest(cityName, iso2Code))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The first search result replaces the cached city. Empty results and a failed
                    // search keep the cached city, and navigation still follows.
                    if (it.data.isNotEmpty()) {
                        RepositoryImpl.getInstance().city = it.data[0]
                    }
                    startGarnetix()
                }) { startGarnetix() })
    }

    private fun queryCountries() {
        // A seeding failure still continues to the city check, so the splash moves on either way.
        compositeDisposable.add(RepositoryImpl.getInstance().seedPreferencesCodes()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ checkCityAndStart() }) { checkCityAndStart() })
    }

    private fun checkCityAndStart() {
        if (Preferences.getInstance().isUserAuthenticated) {
            // An authenticated user whose city id is 0 gets the city looked up by name before
            // navigation; guests go straight on.
            if (RepositoryImpl.getInstance().city.id == 0) {
                getCityModel()
            } else {
                startGarnetix()
            }
        } else {
            startGarnetix()
        }
    }

    fun startGarnetix() {
        lifecycleScope.launch(Dispatchers.Main) {
            // The coroutine runs in lifecycleScope, so the delay and navigation are cancelled if
            // the activity is destroyed first.
            delay(1000)
            overridePendingTransition(0, 0)
            // Brand builds always open GarnetixActivity. Other builds show LoginActivity until
            // isStarted is set.
            if (Garnetix.isBrand) {
                startActivity(Intent(this@StartActivity, GarnetixActivity::class.java))
            } else {
                startActivity(if (Preferences.getInstance().isStarted) Intent(this@StartActivity, GarnetixActivity::class.java) else Intent(this@StartActivity, LoginActivity::class.java))
            }
            overridePendingTransition(0, 0)
            // Finishing removes the splash from the back stack, so back from the next screen does
            // not return here.
            finish()
        }
    }

    companion object {

        /**
         * This targets GarnetixActivity, not StartActivity.
         */
        fun getStartIntent(context: Context): Intent {
            return Intent(context, GarnetixActivity::class.java)
        }

    }
}
