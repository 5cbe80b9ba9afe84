package ru.garnetix.migration.common

import android.net.Uri
import ru.garnetix.migration.data.Api
import ru.garnetix.preferences.Preferences

/**
 * A link to the app's own site gets the app language as the "lang" parameter (unless it has one),
 * so the page opens in the language of the app. Other links are left as they are.
 */
fun applyLinkParams(url: String): String {
    val uri = Uri.parse(url)
    val site = Uri.parse(Api.main)
    if (uri.host == null || !uri.host.equals(site.host, ignoreCase = true) || uri.getQueryParameter("lang") != null) {
        return url
    }
    return uri.buildUpon().appendQueryParameter("lang", Preferences.getInstance().appLang).build().toString()
}
