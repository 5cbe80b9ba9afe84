/*
 * Keeps the running application object in a static field once Android creates it, so code without
 * a Context of its own can reach strings, colours, sizes, drawables, toasts, the keyboard and
 * system services through the companion's static helpers. Every helper reads that one field, so
 * none of them may be called before onCreate has run.
 */
package ru.garnetix

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.drawable.Drawable
import android.location.LocationManager
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import ru.garnetix.migration.data.network.appservices.AppForegroundService

/**
 * The application. Its companion gives the app-wide resources and helpers the screens use.
 */
class Garnetix : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set before any screen is created, which is what lets the companion helpers work; until
        // this line runs, reading app throws UninitializedPropertyAccessException.
        app = this
    }

    /** True once after the app came back from the background, so screens reload their data. */
    fun fromBackground(): Boolean = AppForegroundService.wentToBackground.also { AppForegroundService.wentToBackground = false }

    companion object {
        /**
         * The only instance, assigned in onCreate and never cleared, so it lives as long as the
         * process.
         */
        private lateinit var app: Garnetix

        /** Brand builds skip the sign-in screens; this build is the common one. */
        const val isBrand = false

        /**
         * JvmStatic on each member lets Java callers use Garnetix.getStr(...) and the rest without
         * going through Companion.
         */
        @JvmStatic
        val appContext: Context
            get() = app.applicationContext

        @JvmStatic
        fun getStr(@StringRes id: Int): String = app.getString(id)

        /**
         * The args fill the string's format placeholders, so getStr(id, 3) on "%d items" gives "3
         * items".
         */
        @JvmStatic
        fun getStr(@StringRes id: Int, vararg args: Any?): String = app.getString(id, *args)

        @JvmStatic
        fun getClr(@ColorRes id: Int): Int = ContextCompat.getColor(app, id)

        @JvmStatic
        fun getDimen(@DimenRes id: Int): Int = app.resources.getDimensionPixelSize(id)

        @JvmStatic
        fun getDrwbl(@DrawableRes id: Int): Drawable? = ContextCompat.getDrawable(app, id)

        @JvmStatic
        fun showToast(text: String?) {
            // A null or empty text shows nothing instead of an empty toast.
            if (!text.isNullOrEmpty()) Toast.makeText(app, text, Toast.LENGTH_SHORT).show()
        }

        @JvmStatic
        fun showToast(@StringRes id: Int) = showToast(getStr(id))

        @JvmStatic
        fun is24HourFormat(): Boolean = android.text.format.DateFormat.is24HourFormat(app)

        @JvmStatic
        fun hideKeyboard(activity: Activity) {
            // With no focused view there is no window token to pass, so the call does nothing.
            val view = activity.currentFocus ?: return
            (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(view.windowToken, 0)
        }

        @JvmStatic
        fun isLocationEnabled(): Boolean {
            val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Either provider is enough, so network location alone counts as enabled even when GPS
            // is off.
            return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }

        @JvmStatic
        fun getStatusBarHeight(): Int {
            // getIdentifier gives 0 when the platform has no such dimen, and then the height is
            // taken as 0.
            val id = app.resources.getIdentifier("status_bar_height", "dimen", "android")
            return if (id > 0) app.resources.getDimensionPixelSize(id) else 0
        }
    }
}
