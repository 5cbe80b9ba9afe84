package ru.garnetix.migration.data.network.ssl

import java.security.KeyStore
import javax.net.ssl.TrustManagerFactory

/**
 * The trust managers the WebView checks server certificates with. The app bundles no certificates
 * of its own, so these are the platform's trusted roots.
 */
object TrustedManagerFactory {

    @JvmStatic
    fun trustManagerFactoryForCertificates(): TrustManagerFactory =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
            init(null as KeyStore?)
        }
}
