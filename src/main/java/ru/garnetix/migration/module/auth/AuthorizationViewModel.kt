/*
 * Validates the typed phone and signs in with it, either directly or by binding it to a social
 * account when the arguments carried a code. A successful answer is stored whole in Preferences,
 * device-token sending starts, and the view opens the main screen; an error answer or a failed
 * call goes to onError.
 */
package ru.garnetix.migration.module.auth

import android.os.Bundle
import ru.garnetix.R
import ru.garnetix.migration.common.core.BaseViewModel
import ru.garnetix.migration.data.network.appservices.SendDeviceTokenService
import ru.garnetix.migration.entity.retrofit.response.UserResponse
import ru.garnetix.preferences.Preferences

/**
 * Phone sign-in. Without a code the phone signs the user in; with the code of a social account
 * (PhoneFragment) the phone is bound to that account, which then signs in.
 */
class AuthorizationViewModel : BaseViewModel<AuthorizationView>() {

    /**
     * Set only by readArguments; null selects the plain phone login.
     */
    private var code: String? = null

    override fun readArguments(arguments: Bundle?) {
        code = arguments?.getString(ARG_CODE)
    }

    fun onSignInClick(input: String) {
        // Only the digits are sent: "+1 (234) 567-89-01" becomes "12345678901", 11 digits, which
        // passes.
        val phone = input.filter { it.isDigit() }
        when {
            input.isBlank() -> view.showMessage(R.string.auth_error_empty_phone)
            // Rejected when the digit count is outside 10 to 15, or when any character other than
            // a digit, '+', '-', '(', ')' or a space appears.
            phone.length !in 10..15 || input.any { !it.isDigit() && it !in "+-() " } ->
                view.showMessage(R.string.auth_error_wrong_phone)
            else -> signIn(phone)
        }
    }

    private fun signIn(phone: String) {
        showProgressDialog()
        // With a code the phone is bound to that account; otherwise it logs in for the country
        // checked in Preferences.
        val request = code?.let { repository.apiBindPhone(it, phone) }
            ?: repository.apiPhoneLogin(phone, Preferences.getInstance().checkedCountryCode)
        executeQuery(request, { response: UserResponse ->
            if (response.isError) {
                onError(response.error)
                return@executeQuery
            }
            hideProgressDialog()
            Preferences.getInstance().userResponse = response
            SendDeviceTokenService.start()
            view.openMain()
        }, { onError(it) })
    }

    companion object {
        const val ARG_CODE = "code"
    }
}
