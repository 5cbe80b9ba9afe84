package ru.garnetix.util

import android.content.Intent
import androidx.fragment.app.FragmentManager
import com.google.android.gms.maps.model.LatLng
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.activity.LoginActivity
import ru.garnetix.migration.common.dialog.TwoButtonsDialog
import ru.garnetix.preferences.Preferences
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object GarnetixUtils {

    /**
     * True for a signed-in user. A guest is offered the sign-in screen instead, and false comes
     * back so the action stops.
     */
    @JvmStatic
    fun checkAuth(fragmentManager: FragmentManager): Boolean {
        if (Preferences.getInstance().isUserAuthenticated) return true
        TwoButtonsDialog.Builder()
            .title(Garnetix.getStr(R.string.auth_required))
            .positiveText(Garnetix.getStr(R.string.sign_in))
            .negativeText(Garnetix.getStr(android.R.string.cancel))
            .positiveAction {
                val context = Garnetix.appContext
                context.startActivity(Intent(context, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            .build()
            .show(fragmentManager, "TwoButtonsDialog")
        return false
    }

    /** Metres between two points on the earth's surface; an unknown point is infinitely far. */
    @JvmStatic
    fun calculateRange(from: LatLng?, to: LatLng?): Double {
        if (from == null || to == null) return Double.MAX_VALUE
        val lat1 = Math.toRadians(from.latitude)
        val lat2 = Math.toRadians(to.latitude)
        val dLat = lat2 - lat1
        val dLng = Math.toRadians(to.longitude - from.longitude)
        val a = sin(dLat / 2) * sin(dLat / 2) + cos(lat1) * cos(lat2) * sin(dLng / 2) * sin(dLng / 2)
        return 2 * 6_371_000.0 * asin(sqrt(a))
    }
}
