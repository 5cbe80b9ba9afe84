/*
 * Shows a web page inside a WebView and keeps every link tap under the fragment's control.
 * newInstance stores the URL and title in the arguments. onViewCreated sets up the view and its
 * two clients, then setUp loads the URL with an Authorization header. GarnetixClient sends the
 * header again only to the starting origin, handles the vk app-id link by closing the screen, and
 * hands other schemes to outside apps. GarnetixChromeClient drives the progress bar, and back
 * presses walk the WebView history first.
 */
package ru.garnetix.migration.module.web

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView

import androidx.lifecycle.ViewModelProvider

import kotlinx.android.synthetic.main.fragment_web.*

import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.activity.LoginActivity
import ru.garnetix.migration.common.applyLinkParams
import ru.garnetix.migration.common.core.BaseAppFragment
import ru.garnetix.migration.data.network.ssl.CheckServerTrustedWebViewClient
import ru.garnetix.migration.data.network.ssl.TrustedManagerFactory
import ru.garnetix.util.GoogleTabsUtils

class WebFragment : BaseAppFragment(), WebBaseView {

    override val viewModel: WebViewModel by lazy { ViewModelProvider(this).get(WebViewModel::class.java) }

    /**
     * Progress callbacks can arrive after the view is gone or while the fragment is being removed,
     * and touching progressBarWeb then would fail.
     */
    private fun isFragmentClosed(): Boolean {
        return view == null || isRemoving
    }

    private fun isInitialOrigin(target: Uri): Boolean {
        val base = arguments?.getString(ARGUMENT_URL)?.let { applyLinkParams(it) }?.let { Uri.parse(it) }
            ?: return false
        val host = target.host ?: return false
        return target.scheme.equals(base.scheme, ignoreCase = true) &&
            host.equals(base.host, ignoreCase = true) &&
            target.port == base.port
    }

    override fun onResume() {
        super.onResume()
        view_web.onResume()
        val arguments = arguments
        if (arguments != null) {
            // A missing title argument gives an empty title rather than leaving the old one.
            context.setCurrentTitle(arguments.getString(ARGUMENT_TITLE) ?: "")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_web, container, false)

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)
        view_web.webChromeClient = GarnetixChromeClient()
        view_web.webViewClient = GarnetixClient()
        view_web.settings.javaScriptEnabled = true
        view_web.settings.domStorageEnabled = true
        view_web.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY

        // The clients and settings must be in place before this first load so it already uses the
        // certificate check and progress updates.
        setUp()
    }

    private fun setUp() {
        var url = arguments?.getString(ARGUMENT_URL)?.let { applyLinkParams(it) }

        // With a null or empty URL argument nothing is loaded and the page stays blank.
        if (!TextUtils.isEmpty(url) && url != null) {
            val headers =
                mapOf("Authorization" to "YOUR_AUTH_TOKEN")

            view_web.loadUrl(url, headers)

        }
    }

    override fun onBackPressed(): Boolean {
        // An index above 0 means an earlier page exists, so the back press is used for it; on the
        // first page the base class decides.
        if (view_web.copyBackForwardList().currentIndex > 0) {
            view_web.goBack()
            return true
        }
        return super.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        view_web.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        view_web.destroy()
    }

    /**
     * Loads without the Authorization header, unlike setUp.
     */
    override fun updateView(url: String) {
        view_web.loadUrl(url)
    }

    companion object {
        private const val ARGUMENT_URL = "ARGUMENT_URL"
        private const val ARGUMENT_TITLE = "ARGUMENT_TITLE"

        @JvmStatic
        fun newInstance(url: String?, title: String?): WebFragment {
            val bundle = Bundle().apply {
                putString(ARGUMENT_URL, url)
                putString(ARGUMENT_TITLE, title)
            }
            return WebFragment().apply { arguments = bundle }
        }
    }

    /**
     * Extends the certificate-checking client, built from the trust manager factory's
     * certificates.
     */
    inner class GarnetixClient :
        CheckServerTrustedWebViewClient(TrustedManagerFactory.trustManagerFactoryForCertificates()) {

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            // The method always returns true, so the WebView never navigates by itself; http(s)
            // links are reloaded here so the header can be attached only for the starting origin,
            // while a link to another host loads without it.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                if (isInitialOrigin(request.url)) {
                    val headers =
                        mapOf("Authorization" to "YOUR_AUTH_TOKEN")

                    view.loadUrl(request.url.toString(), headers)
                } else {
                    view.loadUrl(request.url.toString())
                }
            } else if (url.contains("vk${Garnetix.getStr(R.string.vk_app_id)}://vk.com")) {
                // Обработка ссылки авторизации ВК
                val hasParentFragment = parentFragment != null
                // Inside a parent fragment the parent's stack is popped; in LoginActivity the full
                // URL is posted as the "VK_AUTH" result and then popped; anywhere else the link is
                // just consumed.
                if (hasParentFragment) {
                    parent.popBackStack()
                } else if (requireActivity() is LoginActivity) {
                    val fragmentManager = (requireActivity() as LoginActivity).supportFragmentManager
                    val bundle = Bundle().apply { putString("VK_AUTH_RESULT_URL", url) }
                    fragmentManager.setFragmentResult("VK_AUTH", bundle)
                    (requireActivity() as LoginActivity).popBackStack()
                }
            } else {
                // For other schemes an ACTION_VIEW intent is tried; if startActivity throws, for
                // example when no app handles it, the URL opens through GoogleTabsUtils.
                try {
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    view.context.startActivity(browserIntent)
                } catch (ex: Exception) {
                    GoogleTabsUtils.openGoogleTabs(context, url)
                }
            }
            return true
        }
    }

    inner class GarnetixChromeClient : WebChromeClient() {

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            if (isFragmentClosed()) {
                return
            }

            // The bar shows only for 1 to 99: at 45 it is visible with progress 45, while 0 or 100
            // hides it.
            if ((newProgress > 0) && (newProgress != 100)) {
                progressBarWeb.visibility = View.VISIBLE
                progressBarWeb.progress = newProgress
            } else {
                progressBarWeb.visibility = View.GONE
            }

        }
    }
}
