package ru.garnetix.util

import android.util.Log
import androidx.fragment.app.Fragment

/**
 * Screen and event reports. There is no analytics service here: each report is a log line.
 */
object AnalyticsHelper {

    private const val TAG = "Analytics"

    @JvmStatic
    fun sendView(screenName: String, fragment: Fragment) {
        Log.i(TAG, "view $screenName (${fragment.javaClass.simpleName})")
    }

    @JvmStatic
    fun sendEvent(category: String, action: String, label: String) {
        Log.i(TAG, "event $category/$action/$label")
    }
}
