/*
 * Shows a payment page in a WebView built in code and watches each address the page navigates to.
 * onAddress checks the address for SUCCESS, then FAIL, reports to the callback given to
 * newInstance and pops the back stack. Other addresses load normally. The callback is held in a
 * field, not in the arguments.
 */
package ru.garnetix.fragment.multientry.prepayment

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import ru.garnetix.migration.common.BlankViewModel
import ru.garnetix.migration.common.core.BaseAppFragment

/**
 * Shows the payment page of the link. The page ends on an address holding "success" or "fail";
 * the callback hears which, and the screen closes.
 */
class PaymentFragment : BaseAppFragment() {

    override val viewModel: BlankViewModel by lazy { ViewModelProvider(this)[BlankViewModel::class.java] }

    private var callback: Callback? = null

    interface Callback {
        fun onSuccessPay()
        fun onFailurePay()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val webView = WebView(requireContext())
        // The payment page is loaded with JavaScript turned on.
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = onAddress(url)
        }
        // With no address in the arguments, the WebView stays empty.
        arguments?.getString(URL)?.let { webView.loadUrl(it) }
        return webView
    }

    /** true when the address ends the payment. */
    private fun onAddress(url: String): Boolean {
        val result = when {
            // SUCCESS is tested first, so an address holding both counts as a success.
            url.contains(SUCCESS) -> callback?.onSuccessPay()
            url.contains(FAIL) -> callback?.onFailurePay()
            else -> return false
        }
        context.supportFragmentManager.popBackStack()
        // For a matched address this comes out true with or without a callback, so the WebView
        // does not go on to load that address.
        return result != null || callback == null
    }

    companion object {
        private const val URL = "url"
        const val SUCCESS = "payment/success"
        const val FAIL = "payment/fail"

        @JvmStatic
        fun newInstance(url: String?, callback: Callback): Fragment = PaymentFragment().apply {
            arguments = Bundle().apply { putString(URL, url) }
            // Set on the new instance directly; only the address goes into the arguments.
            this.callback = callback
        }
    }
}
