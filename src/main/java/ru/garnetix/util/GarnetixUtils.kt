package ru.garnetix.util

import android.content.Intent
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import androidx.fragment.app.FragmentManager
import com.google.android.gms.maps.model.LatLng
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.activity.LoginActivity
import ru.garnetix.migration.common.dialog.TwoButtonsDialog
import ru.garnetix.migration.entity.Worker
import ru.garnetix.preferences.Preferences
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object GarnetixUtils {

    /**
     * True for a signed-in user. A guest is offered the sign-in screens instead, and the action
     * doesn't run.
     */
    @JvmStatic
    fun checkAuth(fragmentManager: FragmentManager): Boolean {
        if (Preferences.getInstance().isUserAuthenticated) return true
        TwoButtonsDialog.Builder()
            .title(Garnetix.getStr(R.string.auth_required_title))
            .description(Garnetix.getStr(R.string.auth_required_message))
            .positiveText(Garnetix.getStr(R.string.auth_sign_in))
            .negativeText(Garnetix.getStr(R.string.cancel))
            .positiveAction {
                val context = Garnetix.appContext
                context.startActivity(Intent(context, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            .build()
            .show(fragmentManager, "AuthDialog")
        return false
    }

    /** The distance between two points in metres; unknown points are infinitely far apart. */
    @JvmStatic
    fun calculateRange(from: LatLng?, to: LatLng?): Double {
        if (from == null || to == null) return Double.MAX_VALUE
        val lat1 = Math.toRadians(from.latitude)
        val lat2 = Math.toRadians(to.latitude)
        val dLat = lat2 - lat1
        val dLng = Math.toRadians(to.longitude - from.longitude)
        val a = sin(dLat / 2).pow(2) + cos(lat1) * cos(lat2) * sin(dLng / 2).pow(2)
        return 2 * 6_371_000.0 * asin(sqrt(a))
    }

    @JvmStatic
    fun findWorkerByID(id: Int, workers: List<Worker>?): Worker? = workers?.firstOrNull { it.id == id }

    /** A filled shape of [color] with rounded corners of [radius] px and a [stroke] px border. */
    @JvmStatic
    fun createBackground(color: Int, radius: Int, stroke: Int): Drawable = GradientDrawable().apply {
        setColor(color)
        cornerRadius = radius.toFloat()
        if (stroke > 0) setStroke(stroke, color)
    }
}
