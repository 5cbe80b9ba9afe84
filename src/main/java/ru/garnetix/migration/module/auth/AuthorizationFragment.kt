/*
 * Shows a phone field and a sign-in button, and hands the raw typed text to AuthorizationViewModel
 * on each tap; the view model validates it and calls back openMain on success. The class is open,
 * so a subclass keeps this layout and flow and only changes what its arguments carry.
 */
package ru.garnetix.migration.module.auth

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import ru.garnetix.R
import ru.garnetix.activity.GarnetixActivity
import ru.garnetix.migration.common.core.BaseAppFragment

/**
 * Sign-in by phone number, opened from the welcome screen.
 */
open class AuthorizationFragment : BaseAppFragment(), AuthorizationView {

    /**
     * Scoped to this fragment through ViewModelProvider, so it outlives configuration changes of
     * the fragment.
     */
    override val viewModel: AuthorizationViewModel by lazy {
        ViewModelProvider(this)[AuthorizationViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_authorization, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val phone = view.findViewById<EditText>(R.id.et_phone)
        view.findViewById<TextView>(R.id.btn_sign_in).setOnClickListener {
            viewModel.onSignInClick(phone.text.toString())
        }
    }

    override fun openMain() {
        // Finishing the activity afterwards keeps back from returning to sign-in.
        startActivity(GarnetixActivity.getStartIntent(requireActivity()))
        requireActivity().finish()
    }

    companion object {
        /**
         * The empty arguments carry no code, so the view model makes the plain phone login.
         */
        @JvmStatic
        fun newInstance(): AuthorizationFragment = AuthorizationFragment().apply { arguments = Bundle() }
    }
}
