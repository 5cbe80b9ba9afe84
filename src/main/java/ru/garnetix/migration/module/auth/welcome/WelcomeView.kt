/*
 * Screens the welcome logic can open: each sign-in route, the terms, the main screen.
 */
package ru.garnetix.migration.module.auth.welcome

import ru.garnetix.migration.common.core.BaseView

interface WelcomeView : BaseView {

    fun openYandexAuth()

    fun openOldAuthorization()

    fun openTermsOfUse()

    fun openGoogleAuthDialog()

    fun openFacebookAuthDialog()

    fun openMainActivity()

    fun openPhoneFragment(code: String)
}
