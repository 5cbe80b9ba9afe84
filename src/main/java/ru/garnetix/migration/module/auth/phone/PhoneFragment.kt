package ru.garnetix.migration.module.auth.phone

import android.os.Bundle
import android.view.View
import android.widget.TextView
import ru.garnetix.R
import ru.garnetix.migration.module.auth.AuthorizationFragment
import ru.garnetix.migration.module.auth.AuthorizationViewModel

/**
 * The phone step of a social sign-in with no account yet: the phone is bound to the social
 * account that the server's code stands for, and the user is signed in.
 */
class PhoneFragment : AuthorizationFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.tv_auth_title).setText(R.string.auth_bind_phone_title)
    }

    companion object {
        @JvmStatic
        fun newInstance(code: String): PhoneFragment = PhoneFragment().apply {
            arguments = Bundle().apply { putString(AuthorizationViewModel.ARG_CODE, code) }
        }
    }
}
