package ru.garnetix.migration.module.auth.welcome

interface WelcomeInterface {

    fun init()

    /** A null uuid selects the request without the VK ID extras. */
    fun sendSocialTokenToServer(token: String, networkName: String, uuid: String? = null)

    fun onPhoneClick()

    fun onGoogleClick()

    fun onFacebookClick()

    fun onYandexClick()

    fun onTermsOfUseClick()
}
