// Stand-in for Google Sign-In (play-services-auth): GoogleSignIn, GoogleSignInOptions, GoogleSignInClient
// and GoogleSignInAccount, with only the members the app calls. No real sign-in: the sign-in intent asks
// for an activity that nobody serves, and the account is the id token that the result intent carries
// (a test supplies it under EXTRA_ID_TOKEN).
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

object GoogleSignIn {
    const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    const val EXTRA_ID_TOKEN = "id_token"

    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions): GoogleSignInClient =
        GoogleSignInClient(options)

    /** The account of a result intent with a token; otherwise a task that fails (status 12501: cancelled). */
    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val token = data?.getStringExtra(EXTRA_ID_TOKEN)
        return if (token != null) Task(GoogleSignInAccount(token), null) else Task(null, ApiException(12501))
    }
}

class GoogleSignInOptions private constructor(val idTokenClientId: String?) {

    class Builder(@Suppress("UNUSED_PARAMETER") base: GoogleSignInOptions) {
        private var clientId: String? = null
        fun requestIdToken(serverClientId: String): Builder = apply { clientId = serverClientId }
        fun requestEmail(): Builder = this
        fun build(): GoogleSignInOptions = GoogleSignInOptions(clientId)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(null)
    }
}

class GoogleSignInClient internal constructor(private val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() = Intent(GoogleSignIn.ACTION_SIGN_IN).putExtra("client_id", options.idTokenClientId)
}

class GoogleSignInAccount(val idToken: String?)
