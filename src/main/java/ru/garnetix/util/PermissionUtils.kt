/*
 * Three stateless permission helpers: one checks a permission for an activity, one asks for it
 * after an optional toast, and one sets the map's my-location layer from the app context. The
 * answer to a request comes back through the activity's result callback with the given request
 * code.
 */
package ru.garnetix.util

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.GoogleMap
import ru.garnetix.Garnetix

/**
 * Runtime permission helpers.
 */
object PermissionUtils {

    @JvmStatic
    fun isGranted(activity: AppCompatActivity, permission: String): Boolean =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    /** Asks for permission; rationale is shown first when the system says the user needs it. */
    @JvmStatic
    fun requestPermission(activity: AppCompatActivity, requestCode: Int, permission: String, rationale: String) {
        // The toast doesn't wait for the user: the system prompt is requested right after it in
        // every case.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            Garnetix.showToast(rationale)
        }
        ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
    }

    /** Shows the my-location layer when location may be read. */
    @SuppressLint("MissingPermission")
    @JvmStatic
    fun applyMyLocationLayer(map: GoogleMap) {
        val context = Garnetix.appContext
        // Either fine or coarse location is enough; with neither, the layer is turned off, not
        // left as it was.
        map.isMyLocationEnabled =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }
}
