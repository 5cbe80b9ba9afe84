/*
 * Runs the welcome screen of the login flow, which offers sign-in by phone, VK, Facebook, Google
 * and Yandex and links to the privacy policy and terms of use. Each social flow ends with a
 * provider token, plus a provider tag, passed to WelcomeViewModel.sendSocialTokenToServer, and the
 * view model calls back through WelcomeView to open the next screen. The Yandex launcher is
 * registered in onAttach, the Facebook callback manager is built in onCreate, and Facebook and
 * Google are set up in onViewCreated. Facebook and Google results come back through
 * onActivityResult, Yandex through its launcher and VK through a fragment result from WebFragment.
 */
package ru.garnetix.migration.module.auth.welcome

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.yandex.authsdk.YandexAuthLoginOptions
import com.yandex.authsdk.YandexAuthOptions
import com.yandex.authsdk.YandexAuthSdk
import com.yandex.authsdk.YandexAuthToken
import java.net.URLDecoder
import java.util.UUID
import org.json.JSONObject
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.activity.GarnetixActivity
import ru.garnetix.activity.LoginActivity
import ru.garnetix.databinding.FragmentWelcomeBinding
import ru.garnetix.migration.common.core.BaseAppFragment
import ru.garnetix.migration.data.Api
import ru.garnetix.migration.data.RepositoryImpl
import ru.garnetix.migration.module.auth.AuthorizationFragment
import ru.garnetix.migration.module.auth.phone.PhoneFragment
import ru.garnetix.migration.module.web.WebFragment
import ru.garnetix.preferences.Preferences
import ru.garnetix.util.GoogleTabsUtils

class WelcomeFragment : BaseAppFragment(), WelcomeView {

    /**
     * Built once, when the fragment is constructed, so the language is read at that time; with
     * appLang "en" the link is Api.main + "en/link/privacypolicy".
     */
    private val privacy = Api.main + Preferences.getInstance().appLang + "/link/privacypolicy"
    private val terms = Api.main + Preferences.getInstance().appLang + "/link/useragreement"

    private lateinit var binding: FragmentWelcomeBinding

    /**
     * Registered in onAttach because registerForActivityResult must be called before the fragment
     * is created; the launcher hands its result to handleResult.
     */
    private lateinit var yandexAuthSdk: YandexAuthSdk
    private lateinit var loginOptions: YandexAuthLoginOptions
    private lateinit var launcher: ActivityResultLauncher<YandexAuthLoginOptions>

    private var mFacebookLoginButton: LoginButton? = null
    /**
     * Created in onCreate so that it already exists when setupFacebook registers the callback in
     * onViewCreated.
     */
    private var mCallbackManager: CallbackManager? = null
    private var mGoogleSignInClient: GoogleSignInClient? = null

    override val viewModel: WelcomeViewModel by lazy {
        ViewModelProvider(this)[WelcomeViewModel::class.java]
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        yandexAuthSdk = YandexAuthSdk.create(YandexAuthOptions(requireContext()))
        launcher = registerForActivityResult(yandexAuthSdk.contract) {
            handleResult(it)
        }
        loginOptions = YandexAuthLoginOptions()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // facebook
        mCallbackManager = CallbackManager.Factory.create()
    }

    /**
     * Colours are applied on every resume, so a theme change made on another screen shows when the
     * user comes back; binding is already set by onCreateView at this point.
     */
    override fun onResume() {
        super.onResume()
        initColors()

        context.hideToolbar()
    }

    private fun initColors() {
        if (RepositoryImpl.instance.isDarkTheme) {
            binding.root.setBackgroundColor(Garnetix.getClr(R.color.black))
            binding.tvSocialTitle.setTextColor(Garnetix.getClr(R.color.white))
            binding.tvTermOfUse.setTextColor(Garnetix.getClr(R.color.white))
            binding.btnPrivacy.setTextColor(Garnetix.getClr(R.color.white))
            binding.tvDivider.setTextColor(Garnetix.getClr(R.color.white))

            //status bar
            context.setStatusBarColor(Garnetix.getClr(R.color.black))
            context.setStatusBarDark()
        } else {

            binding.root.setBackgroundColor(Garnetix.getClr(R.color.gray_7))
            binding.tvSocialTitle.setTextColor(Garnetix.getClr(R.color.black))
            binding.tvTermOfUse.setTextColor(Garnetix.getClr(R.color.black))
            binding.btnPrivacy.setTextColor(Garnetix.getClr(R.color.black))
            binding.tvDivider.setTextColor(Garnetix.getClr(R.color.black))

            //status bar
            context.setStatusBarColor(Garnetix.getClr(R.color.gray_7))
            context.setStatusBarLight()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val layout =
            inflater.inflate(R.layout.fragment_welcome, container, false)

        // The non-null assertion throws if the layout is not a data-binding layout; the lifecycle
        // owner lets LiveData bound in the layout update the views.
        binding = DataBindingUtil.bind(layout)!!
        binding.setLifecycleOwner(this)
        binding.viewModel = viewModel

        return layout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Back from the VK page, with or without its result, ends the VK click's progress; the
        // first start's loading shows it again in init.
        hideProgressBar()
        super.onViewCreated(view, savedInstanceState)

        //setup social auth
        setupFacebook()
        setupGoogle()

        requireView().findViewById<TextView>(R.id.btn_phone).setOnClickListener { viewModel.onPhoneClick() }
        requireView().findViewById<TextView>(R.id.tv_term_of_use).setOnClickListener { viewModel.onTermsOfUseClick() }
        requireView().findViewById<TextView>(R.id.btnPrivacy).setOnClickListener {
            GoogleTabsUtils.openGoogleTabs(context, privacy)
        }

        // Builds the VK ID auth URL with a fresh random uuid on each click and opens it in a
        // WebFragment.
        requireView().findViewById<TextView>(R.id.btnVk).setOnClickListener {
            showProgressBar()
            val url = Uri.Builder()
                .scheme("https").authority("id.vk.com").appendPath("auth")
                .appendQueryParameter("state", Garnetix.getStr(R.string.vk_state))
                .appendQueryParameter("response_type", "silent_token")
                .appendQueryParameter("code_challenge", Garnetix.getStr(R.string.vk_code_challenge))
                .appendQueryParameter("code_challenge_method", "sha256")
                .appendQueryParameter("app_id", Garnetix.getStr(R.string.vk_app_id))
                .appendQueryParameter("v", "0.0.2")
                .appendQueryParameter(
                    "redirect_uri",
                    "vk${Garnetix.getStr(R.string.vk_app_id)}://vk.com"
                )
                .appendQueryParameter("uuid", UUID.randomUUID().toString())
                .build()

            (requireActivity() as LoginActivity).replaceFragment(
                WebFragment.newInstance(
                    url.toString(),
                    ""
                )
            )

            // The listener is registered on the activity's fragment manager with this fragment as
            // lifecycle owner, so the "VK_AUTH" result reaches it once this fragment is started
            // again. A later click sets a new listener for the same key, which replaces the
            // earlier one.
            requireActivity().supportFragmentManager.setFragmentResultListener(
                "VK_AUTH",
                this
            ) { _, bundle ->
                val authToken =
                    URLDecoder.decode(bundle.getString("VK_AUTH_RESULT_URL") ?: "", "UTF-8")
                // Takes the text between "payload=" and "&state="; for a decoded URL
                // "...payload={"token":"t","uuid":"u"}&state=s" this gives the JSON with token "t"
                // and uuid "u". If "payload=" is absent, substringAfter returns the whole string.
                val payload =
                    authToken.substringAfter("payload=").substringBefore("&state=")
                val json = JSONObject(payload)
                val silentToken = json.getString("token")
                val uuid = json.getString("uuid")

                // VK is the only provider that also sends the uuid from the payload.
                viewModel.sendSocialTokenToServer(silentToken, "vk_id", uuid)
            }
        }

        // Yandex clicks go to the view model, and it decides whether to call openYandexAuth.
        binding.btnYandex.root.setOnClickListener { viewModel.onYandexClick() }

        // show the Yandex button only when this login type is available
        viewModel.providerLoginTypes.observe(viewLifecycleOwner) {
            binding.btnYandex.root.visibility = if (it.hasYandex()) View.VISIBLE else View.GONE
        }
    }


    private fun setupGoogle() {
        // Does nothing while the fragment is detached. In that case mGoogleSignInClient stays null
        // and openGoogleAuthDialog falls back to an empty Intent.
        if (activity != null) {
            // requestIdToken makes the sign-in result carry the ID token that handleSignInResult
            // sends on.
            val gso =
                GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(
                        "GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com"
                    )
                    .requestEmail()
                    .build()
            mGoogleSignInClient = GoogleSignIn.getClient(context, gso)
        }
    }

    /**
     * The button is never added to the layout. It exists only so that openFacebookAuthDialog can
     * trigger the Facebook login with performClick.
     */
    private fun setupFacebook() {
        mFacebookLoginButton = LoginButton(context).apply {
            visibility = View.GONE
        }
        // setFragment sends the login result to this fragment's onActivityResult, where
        // mCallbackManager passes it on to the callback below.
        mFacebookLoginButton?.setFragment(this)
        mFacebookLoginButton?.setReadPermissions("email")
        mFacebookLoginButton?.registerCallback(mCallbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                viewModel.sendSocialTokenToServer(result.accessToken.token, "facebook")
            }

            override fun onCancel() {

            }

            override fun onError(error: FacebookException) {

            }
        })
    }

    override fun openYandexAuth() = launcher.launch(loginOptions)

    /**
     * Sends the token only when the result is a success with a non-null token. A failed or empty
     * result sends nothing.
     */
    private fun handleResult(result: Result<YandexAuthToken>) {
        if (result.exceptionOrNull() == null) {
            result.getOrNull()?.let {
                viewModel.sendSocialTokenToServer(it.value, "yandex_id")
            }
        }
    }

    /**
     * Reloading the screen simply reruns the view model's init.
     */
    override fun onReloadView() {
        viewModel.init()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result goes to the Facebook callback manager first, and then the request code is
        // checked for Google sign-in.
        mCallbackManager?.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            (RC_SIGN_IN_GOOGLE) -> {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)

                handleSignInResult(task)
            }
        }
    }

    /**
     * getResult throws ApiException when sign-in failed. That case is only logged, and no token is
     * sent unless the account carries an ID token.
     */
    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account = completedTask.getResult(ApiException::class.java)
            if (account.idToken != null) {
                account.idToken?.let { viewModel.sendSocialTokenToServer(it, "google") }
            }
        } catch (e: ApiException) {
            e.printStackTrace()
        }
    }

    override fun openOldAuthorization() {
        context.replaceFragment(AuthorizationFragment.newInstance())
    }

    override fun openTermsOfUse() {
        GoogleTabsUtils.openGoogleTabs(context, terms)
    }

    override fun openGoogleAuthDialog() {
        // The request code RC_SIGN_IN_GOOGLE is what onActivityResult matches to route the result
        // to handleSignInResult.
        val signInIntent = mGoogleSignInClient?.signInIntent ?: Intent()
        startActivityForResult(signInIntent, RC_SIGN_IN_GOOGLE)
    }

    override fun openFacebookAuthDialog() {
        mFacebookLoginButton?.performClick()
    }

    override fun openMainActivity() {
        // The current activity is finished after starting GarnetixActivity, so back does not return
        // to this screen.
        if (activity != null) {
            // Guarded by the activity null check above, so nothing starts when the fragment is
            // detached.
            val intent = GarnetixActivity.getStartIntent(activity as Context)
            startActivity(intent)
            activity?.finish()
        }
    }

    override fun openPhoneFragment(code: String) =
        context.replaceFragment(PhoneFragment.newInstance(code))

    companion object {
        // Request code shared by openGoogleAuthDialog and onActivityResult; the two must use the
        // same value.
        private const val RC_SIGN_IN_GOOGLE = 1007

        @JvmStatic
        fun newInstance(): WelcomeFragment {
            val bundle = Bundle()
            val fragment = WelcomeFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
