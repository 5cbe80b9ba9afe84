package ru.garnetix.migration.entity

import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng

/**
 * A company (salon) or a single master. The constructor takes the short form a dashboard row
 * carries; the server fills the rest. [isWorker] means the company is one worker, [workerID].
 */
open class Company(
    var id: Int = 0,
    var name: String? = null,
    image: Image? = null,
    categories_id: ArrayList<Int>? = null
) : Parcelable {
    var companyName: String? = null
    var categoriesString: String? = null
    var categories: ArrayList<Int>? = categories_id
    var rating: Float = 0f
    var vip: Boolean = false
    var vipStatus: Boolean = false
    var rangeImMeters: String? = null
    var images: Image? = image
    var latLng: LatLng = LatLng(0.0, 0.0)
    var address: String? = null
    var currency: Currency? = null
    var isMaster: Boolean = false
    var workerID: Int = 0
    var titles: Titles? = null
    var warning: String? = null

    @get:JvmName("addressStringValue")
    @set:JvmName("addressStringValue")
    var addressString: String? = null

    val isWorker: Boolean
        get() = workerID > 0

    /** The method form of [addressString], as some callers read it. */
    fun getAddressString(): String? = addressString

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = GsonParcel.write(this, dest)

    /** The names a company gives its services, workers and group sessions. */
    class Titles(
        var service: String? = null,
        var services: String? = null,
        var resource: String? = null,
        var resources: String? = null,
        var groups: String? = null
    )

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Company> = GsonParcel.creator(Company::class.java)
    }
}
