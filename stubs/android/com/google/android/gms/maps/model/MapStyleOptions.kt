// Stand-in for the Google Maps SDK (com.google.android.gms.maps.model), which no registry serves.
package com.google.android.gms.maps.model

import android.content.Context

class MapStyleOptions(val json: String) {
    companion object {
        @JvmStatic
        fun loadRawResourceStyle(context: Context, resourceId: Int) = MapStyleOptions(
            context.resources.openRawResource(resourceId).bufferedReader().use { it.readText() }
        )
    }
}
