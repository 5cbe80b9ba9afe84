package ru.garnetix.migration.entity

import android.os.Build
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A release of the app. [version] is the build number as text ("146"), [name] the version name,
 * [minPlatform] the lowest Android API level it runs on, [versionCodeFromSDK] that level's code
 * for the alert (0 = unknown).
 */
@Parcelize
class HistoryVersion(
    var version: String? = null,
    var name: String? = null,
    var description: String? = null,
    var releaseDate: String? = null,
    var minPlatform: Int = 0,
    var versionCodeFromSDK: Int = 0,
    var alertText: String? = null,
    var expandDescription: Boolean = false
) : Parcelable {

    val isVersionCompatible: Boolean
        get() = Build.VERSION.SDK_INT >= minPlatform

    val versionTextUI: CharSequence?
        get() = name ?: version

    val versionAlertTextUI: CharSequence?
        get() = alertText
}
