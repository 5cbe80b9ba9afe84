// Stand-in for the Yandex ID SDK (com.yandex.android:authsdk 3.0.x): YandexAuthSdk, YandexAuthOptions,
// YandexAuthLoginOptions and YandexAuthToken, with only the members the app calls. No real sign-in: the
// contract's intent asks for an activity that nobody serves, and the result is the token that the result
// intent carries (a test supplies it under EXTRA_TOKEN).
package com.yandex.authsdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

class YandexAuthOptions(val context: Context)

class YandexAuthLoginOptions

class YandexAuthToken(val value: String)

class YandexAuthException(message: String) : Exception(message)

class YandexAuthSdk private constructor(val options: YandexAuthOptions) {

    val contract: ActivityResultContract<YandexAuthLoginOptions, Result<YandexAuthToken>> =
        object : ActivityResultContract<YandexAuthLoginOptions, Result<YandexAuthToken>>() {
            override fun createIntent(context: Context, input: YandexAuthLoginOptions): Intent =
                Intent(ACTION_AUTH)

            override fun parseResult(resultCode: Int, intent: Intent?): Result<YandexAuthToken> {
                val token = intent?.getStringExtra(EXTRA_TOKEN)
                return if (resultCode == Activity.RESULT_OK && token != null) Result.success(YandexAuthToken(token))
                else Result.failure(YandexAuthException("cancelled"))
            }
        }

    companion object {
        const val ACTION_AUTH = "com.yandex.authsdk.AUTH"
        const val EXTRA_TOKEN = "com.yandex.authsdk.EXTRA_TOKEN"

        @JvmStatic
        fun create(options: YandexAuthOptions): YandexAuthSdk = YandexAuthSdk(options)
    }
}
