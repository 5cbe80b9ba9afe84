package ru.garnetix.migration.module.auth.welcome

import ru.garnetix.migration.common.core.BaseView

interface WelcomeView : BaseView {

    fun openYandexAuth()

    fun openOldAuthorization()

    fun openTermsOfUse()

    fun openGoogleAuthDialog()

    fun openFacebookAuthDialog()

    fun openBeautyActivity()

    fun openPhoneFragment(code: String)
}
