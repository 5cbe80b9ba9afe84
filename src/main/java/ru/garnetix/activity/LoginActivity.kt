package ru.garnetix.activity

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import ru.garnetix.R
import ru.garnetix.migration.common.core.BaseActivity
import ru.garnetix.util.LocaleHelper

/**
 * The host of the sign-in screens, which open one another with replaceFragment and go back with
 * popBackStack.
 */
class LoginActivity : BaseActivity() {

    override val layoutId = R.layout.activity_screen

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideToolbar()
        if (savedInstanceState == null) firstScreen()?.let { replaceFragmentWithoutStack(it) }
    }

    private fun firstScreen(): Fragment? = ru.garnetix.migration.module.auth.welcome.WelcomeFragment.newInstance() // sign-in
}
