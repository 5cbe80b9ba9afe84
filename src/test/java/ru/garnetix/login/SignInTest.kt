/*
 * Drives the LoginActivity flows against the ServerRule server. It covers the login types on the
 * welcome screen, phone sign-in with its input checks, Google, Facebook, Yandex and VK ID sign-in,
 * and the legal links. Third-party sign-ins are simulated: the test answers the activity result
 * the app started, or for VK ID hands a callback URL to the web screen's client. Success is judged
 * by the next started activity being GarnetixActivity and by the user saved in Preferences.
 */
package ru.garnetix.login

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import androidx.fragment.app.Fragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import com.facebook.CallbackManagerImpl
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.yandex.authsdk.YandexAuthSdk
import io.reactivex.plugins.RxJavaPlugins
import ru.garnetix.R
import ru.garnetix.ServerRule
import ru.garnetix.activity.GarnetixActivity
import ru.garnetix.activity.LoginActivity
import ru.garnetix.migration.data.RepositoryImpl
import ru.garnetix.migration.module.auth.AuthorizationFragment
import ru.garnetix.migration.module.auth.phone.PhoneFragment
import ru.garnetix.migration.module.web.WebFragment
import ru.garnetix.preferences.Preferences

/**
 * The sign-in screens, from LoginActivity as the splash opens it on a first start, on a
 * phone set to ru-RU: the country comes from the device.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru-rRU")
class SignInTest {

    @get:Rule
    val rule = ServerRule()

    /**
     * The field is lateinit so a test can replace it with a new activity, as the welcome test does
     * to reread the country.
     */
    private lateinit var controller: ActivityController<LoginActivity>
    /**
     * A getter rather than a stored value, so the helpers always act on the current controller's
     * activity.
     */
    private val activity: LoginActivity get() = controller.get()

    @Before
    fun start() {
        controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        // Idling runs the work posted during setup, including the login types request that the
        // first test checks.
        idle()
    }

    /**
     * idle runs every task due now on the main looper; unlike HomeTestKit.waitFor, it does not
     * advance the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    /**
     * R.id.container holds the current sign-in step, so the fragment there tells which screen is
     * showing.
     */
    private fun top(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.container)

    /**
     * nextStartedActivity removes the intent it returns, so each call checks a new launch.
     */
    private fun landedOnMain() =
        assertEquals(GarnetixActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)

    /** The answer of the sign-in screen that the app started for a result. */
    private fun answer(extra: String, token: String) {
        // This takes the request just started for a result. receiveResult delivers the token extra
        // back to that request.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra(extra, token))
        idle()
    }

    private fun enterPhone(phone: String) {
        activity.findViewById<EditText>(R.id.et_phone).setText(phone)
        click(R.id.btn_sign_in)
    }

    @Test
    fun welcomeShowsTheCountrysLoginTypes() {
        assertTrue(rule.server.log.any { it.startsWith("GET /api/auth/types/") })
        // The ru-rRU qualifier sets the device locale, and the app turns it into region RU.
        assertEquals("RU", RepositoryImpl.getInstance().region)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_yandex).visibility)

        // A checked country of US takes over from the device. A new activity is built so the login
        // types are read again at setup.
        Preferences.getInstance().checkedCountryCode = "US"
        controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        idle()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_yandex).visibility)
    }

    @Test
    fun phoneSignInOpensTheMainScreen() {
        click(R.id.btn_phone)
        assertTrue(top() is AuthorizationFragment)
        // The empty and malformed numbers are rejected in the app with a toast. The log check
        // below proves no phone request was sent.
        enterPhone("")
        assertEquals(activity.getString(R.string.auth_error_empty_phone), ShadowToast.getTextOfLatestToast())
        enterPhone("12-34")
        assertEquals(activity.getString(R.string.auth_error_wrong_phone), ShadowToast.getTextOfLatestToast())
        assertFalse(rule.server.log.any { it.contains("auth/phone") })

        // A valid number goes through the server and signs in seeded user 1.
        enterPhone("+7 999 000-00-01")
        landedOnMain()
        assertTrue(Preferences.getInstance().isUserAuthenticated)
        assertEquals(1, Preferences.getInstance().user.id)
    }

    @Test
    fun googleSignsInAKnownAccount() {
        click(R.id.btn_google)
        // The Google ID token extra is delivered as the sign-in result, and the token maps to user
        // 1.
        answer(GoogleSignIn.EXTRA_ID_TOKEN, "google-token-anna")
        landedOnMain()
        assertEquals(1, Preferences.getInstance().user.id)
    }

    @Test
    fun facebookNewAccountBindsAPhoneFirst() {
        click(R.id.btn_facebook)
        // An unknown Facebook token leads to PhoneFragment rather than the main screen, so the new
        // account must bind a phone first.
        answer(CallbackManagerImpl.EXTRA_ACCESS_TOKEN, "facebook-token-new")
        assertTrue(top() is PhoneFragment)
        enterPhone("79990000002")
        landedOnMain()
        val user = Preferences.getInstance().user
        assertTrue(user.id > 1)
        // The social account recorded last belongs to the new user.
        assertEquals(user.id, rule.server.objects("social_accounts").last().get("user").asInt)
        // The new account lands on the main screen and loads its counters without an error.
        val errors = ArrayList<Throwable>()
        // Rx errors are collected instead of reaching the default handler. The assertion can then
        // list any error raised by the new account's first loads.
        RxJavaPlugins.setErrorHandler { errors.add(it) }
        Robolectric.buildActivity(GarnetixActivity::class.java).setup()
        idle()
        assertEquals(emptyList<Throwable>(), errors)
    }

    @Test
    fun yandexSignsInThroughTheSdkResult() {
        // The Yandex token is registered to user 1 first, so the SDK result signs in an existing
        // account.
        rule.server.list("social_accounts").add(com.google.gson.JsonObject().apply {
            addProperty("network", "yandex_id"); addProperty("token", "yandex-token-anna"); addProperty("user", 1)
        })
        click(R.id.btn_yandex)
        answer(YandexAuthSdk.EXTRA_TOKEN, "yandex-token-anna")
        landedOnMain()
    }

    @Test
    fun vkIdSignsInThroughTheWebResult() {
        rule.server.list("social_accounts").add(com.google.gson.JsonObject().apply {
            addProperty("network", "vk_id"); addProperty("token", "vk-token-anna"); addProperty("user", 1)
        })
        click(R.id.btnVk)
        val web = top() as WebFragment
        // The payload is URL-encoded JSON. The scheme is built from the app's VK id, so the client
        // takes the URL as its own callback.
        val payload = Uri.encode("{\"token\":\"vk-token-anna\",\"uuid\":\"u-1\"}")
        val callback = Uri.parse("vk${activity.getString(R.string.vk_app_id)}://vk.com/blank.html?payload=$payload&state=s")
        // shouldOverrideUrlLoading is called directly with a hand-built request, since the web
        // view loads no page here.
        web.GarnetixClient().shouldOverrideUrlLoading(web.requireView().findViewById<WebView>(R.id.view_web), object : WebResourceRequest {
            override fun getUrl() = callback
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        idle()
        landedOnMain()
        // The callback was handled by posting the token to the social sign-in endpoint.
        assertTrue(rule.server.log.any { it.startsWith("POST /api/auth/social") })
    }

    @Test
    fun termsAndPrivacyOpenTheirLinks() {
        click(R.id.tv_term_of_use)
        // Only the path end is checked, so the host of the links is not pinned.
        assertTrue(shadowOf(activity).nextStartedActivity.data.toString().endsWith("/link/useragreement"))
        click(R.id.btnPrivacy)
        assertTrue(shadowOf(activity).nextStartedActivity.data.toString().endsWith("/link/privacypolicy"))
    }
}
