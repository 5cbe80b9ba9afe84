/*
 * Drives the welcome screen: it fetches the login types offered for the chosen country and
 * publishes them through a LiveData, and it exchanges a social network token for a user session.
 * Requests go through executeQuery with a success and a failure callback. Responses that carry an
 * error and failed requests both go to the base class error handlers. Click handlers forward
 * straight to the view.
 */
package ru.garnetix.migration.module.auth.welcome

import androidx.lifecycle.MutableLiveData
import ru.garnetix.migration.common.core.BaseViewModel
import ru.garnetix.migration.data.network.appservices.SendDeviceTokenService
import ru.garnetix.migration.entity.LoginTypes
import ru.garnetix.preferences.Preferences

class WelcomeViewModel : BaseViewModel<WelcomeView>(), WelcomeInterface {

    /**
     * Holds the latest login types; postValue is used, so it can be set from any thread and
     * observers receive it on the main thread.
     */
    val providerLoginTypes = MutableLiveData<LoginTypes>()

    override fun init() {
        showProgressBar()
        executeQuery(
            repository.getLoginTypes(
                Preferences.getInstance().checkedCountryCode,
                "android",
                "146",
                "garnetix.promnem"
            ),
            { response ->
                if (response.isError) {
                    // An error response stops here, so hiding the progress bar and the error view
                    // is left to onGlobalError.
                    onGlobalError(response.error)
                    return@executeQuery
                }

                view.hideErrorView()
                hideProgressBar()
                providerLoginTypes.postValue(response.data)
            },
            {
                onGlobalError(it)
            }
        )
    }

    override fun sendSocialTokenToServer(token: String, networkName: String, uuid: String?) {
        view.showProgressDialog()
        // Without a uuid the short call is made; with one, the uuid is sent along with further
        // fixed arguments. Both branches handle the response the same way.
        if (uuid == null) {
            executeQuery(
                repository.addSocialTokenApiCall(
                    networkName,
                    token,
                    "1"
                ),
                {
                    if (it.isError) {
                        onError(it.error)
                        return@executeQuery
                    }

                    view.hideProgressDialog()
                    // A positive id means the user is known: the whole response is saved in
                    // Preferences before the device token service starts and the main screen
                    // opens. Otherwise, for example with id 0, the returned code goes to the phone
                    // step.
                    if (it.data.id > 0) {
                        Preferences.getInstance().userResponse = it
                        SendDeviceTokenService.start()
                        view.openMainActivity()
                    } else {
                        view.openPhoneFragment(it.data.code)
                    }
                },
                {
                    onError(it)
                }
            )
        } else {
            executeQuery(
                repository.addSocialTokenApiCall(
                    networkName,
                    token,
                    "1",
                    uuid,
                    "db",
                    "android"
                ),
                {
                    if (it.isError) {
                        onError(it.error)
                        return@executeQuery
                    }

                    view.hideProgressDialog()
                    if (it.data.id > 0) {
                        Preferences.getInstance().userResponse = it
                        SendDeviceTokenService.start()
                        view.openMainActivity()
                    } else {
                        view.openPhoneFragment(it.data.code)
                    }
                },
                {
                    onError(it)
                }
            )
        }
    }

    override fun onPhoneClick() {
        view.openOldAuthorization()
    }

    override fun onGoogleClick() {
        view.openGoogleAuthDialog()
    }

    override fun onFacebookClick() {
        view.openFacebookAuthDialog()
    }

    override fun onYandexClick() {
        view.openYandexAuth()
    }

    override fun onTermsOfUseClick() {
        view.openTermsOfUse()
    }
}
