package ru.garnetix.migration.module.auth

import ru.garnetix.migration.common.core.BaseView

interface AuthorizationView : BaseView {

    /** The user is signed in: the main screen opens in place of the sign-in screens. */
    fun openMain()
}
