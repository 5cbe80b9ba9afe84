package ru.garnetix.migration.entity

import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng
import kotlinx.parcelize.Parcelize

/** A city; id 0 means none is resolved yet. */
@Parcelize
class City(
    var id: Int = 0,
    var name: String? = null,
    var latLng: LatLng = LatLng(0.0, 0.0)
) : Parcelable
