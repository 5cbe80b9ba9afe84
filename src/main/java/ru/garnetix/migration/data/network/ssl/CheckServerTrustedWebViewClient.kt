package ru.garnetix.migration.data.network.ssl

import android.net.http.SslError
import android.os.Build
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * A WebView client that, on an SSL error, goes on only when the server's certificate passes the
 * given trust managers; otherwise the page load is cancelled.
 */
open class CheckServerTrustedWebViewClient(private val trustManagerFactory: TrustManagerFactory) : WebViewClient() {

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // The certificate itself is readable from API 29; below that the page is not trusted.
        val certificate = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) error.certificate?.x509Certificate else null
        val trusted = certificate != null && trustManagerFactory.trustManagers
            .filterIsInstance<X509TrustManager>()
            .any { runCatching { it.checkServerTrusted(arrayOf(certificate), certificate.publicKey.algorithm) }.isSuccess }
        if (trusted) handler.proceed() else handler.cancel()
    }
}
