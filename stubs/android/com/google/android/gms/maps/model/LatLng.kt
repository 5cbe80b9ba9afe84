// Stand-in for Google Maps' LatLng (play-services-maps is not served here): a point in degrees.
package com.google.android.gms.maps.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double) : Parcelable
