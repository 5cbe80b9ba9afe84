// Stand-in for the Facebook Login SDK's LoginButton: a click starts the login activity for a result
// through the fragment set on it; the result reaches the registered callback through the CallbackManager.
package com.facebook.login.widget

import android.content.Context
import android.content.Intent
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.CallbackManagerImpl
import com.facebook.FacebookCallback
import com.facebook.login.LoginResult

class LoginButton(context: Context) : AppCompatButton(context) {

    private var fragment: Fragment? = null
    private var permissions: List<String> = emptyList()

    init {
        setOnClickListener {
            val intent = Intent(CallbackManagerImpl.ACTION_LOGIN)
                .putStringArrayListExtra("permissions", ArrayList(permissions))
            @Suppress("DEPRECATION")
            fragment?.startActivityForResult(intent, CallbackManagerImpl.LOGIN_REQUEST_CODE)
        }
    }

    fun setFragment(fragment: Fragment) {
        this.fragment = fragment
    }

    fun setReadPermissions(vararg permissions: String) {
        this.permissions = permissions.toList()
    }

    fun registerCallback(callbackManager: CallbackManager?, callback: FacebookCallback<LoginResult>) {
        (callbackManager as? CallbackManagerImpl)?.registerCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE) { code, data ->
            CallbackManagerImpl.dispatch(code, data, callback) { LoginResult(AccessToken(it)) }
        }
    }
}
