package ru.garnetix.migration.common.core.error

/**
 * An error as the server reports it in a response's "error" object, or as the app builds it from a
 * failed request. [show] asks the screen to show the message.
 */
data class ApiError(
    var code: String? = null,
    var message: String? = null,
    var show: Boolean = false
) {
    /** The server answers an unknown or missing token with the code "auth". */
    val isAuthError: Boolean
        get() = code == AUTH

    /** Whether this describes a failure at all (a code or a message). */
    val isError: Boolean
        get() = code != null || message != null

    companion object {
        const val AUTH = "auth"
        const val NETWORK = "network"
    }
}
