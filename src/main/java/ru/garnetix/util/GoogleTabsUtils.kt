package ru.garnetix.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import ru.garnetix.Garnetix
import ru.garnetix.R

/**
 * Opens a link in a custom tab: the browser's VIEW intent with the custom tabs session extra, which
 * a browser without custom tabs opens as an ordinary page.
 */
object GoogleTabsUtils {

    private const val EXTRA_SESSION = "android.support.customtabs.extra.SESSION"

    @JvmStatic
    fun openGoogleTabs(activity: Activity?, url: String) {
        if (activity == null) return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.putExtras(Bundle().apply { putBinder(EXTRA_SESSION, null) })
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Garnetix.showToast(R.string.link_open_failed)
        }
    }
}
