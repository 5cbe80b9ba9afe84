// Stand-in for the Facebook Login SDK (com.facebook core): CallbackManager, FacebookCallback,
// FacebookException and AccessToken, with only the members the app calls. No real sign-in: the callback
// manager hands the login result intent (a test supplies the token under EXTRA_ACCESS_TOKEN) to the
// callback registered for the login request code.
package com.facebook

import android.app.Activity
import android.content.Intent

interface CallbackManager {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    object Factory {
        @JvmStatic
        fun create(): CallbackManager = CallbackManagerImpl()
    }
}

/** Keeps one handler per request code, as the SDK's implementation does. */
class CallbackManagerImpl : CallbackManager {
    private val handlers = HashMap<Int, (Int, Intent?) -> Unit>()

    fun registerCallback(requestCode: Int, handler: (Int, Intent?) -> Unit) {
        handlers[requestCode] = handler
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val handler = handlers[requestCode] ?: return false
        handler(resultCode, data)
        return true
    }

    companion object {
        const val LOGIN_REQUEST_CODE = 64206
        const val EXTRA_ACCESS_TOKEN = "access_token"
        const val ACTION_LOGIN = "com.facebook.LOGIN"

        /** The SDK's result mapping: a token is a success, a cancel is a cancel, the rest an error. */
        fun <R> dispatch(resultCode: Int, data: Intent?, callback: FacebookCallback<R>, success: (String) -> R) {
            val token = data?.getStringExtra(EXTRA_ACCESS_TOKEN)
            when {
                resultCode == Activity.RESULT_OK && token != null -> callback.onSuccess(success(token))
                resultCode == Activity.RESULT_CANCELED -> callback.onCancel()
                else -> callback.onError(FacebookException("Login failed"))
            }
        }
    }
}

interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT)
    fun onCancel()
    fun onError(error: FacebookException)
}

open class FacebookException(message: String?) : RuntimeException(message)

class AccessToken(val token: String)
