package ru.garnetix.migration.data

/**
 * The server's addresses, built from the DNS setting: the API, the site and the file storage.
 * Each ends with "/".
 */
object Api {

    @JvmStatic
    var default: String = "http://127.0.0.1:8080/"
        private set

    /** The site (links such as the privacy policy). */
    @JvmStatic
    var main: String = default
        private set

    /** The file storage: uploads go to file + "upload". */
    @JvmStatic
    var file: String? = default + "files/"
        private set

    @JvmStatic
    fun updateDefault(dns: String?) {
        if (dns.isNullOrEmpty()) return
        val base = if (dns.endsWith("/")) dns else "$dns/"
        default = base + "api/"
        main = base
        file = base + "files/"
    }
}
