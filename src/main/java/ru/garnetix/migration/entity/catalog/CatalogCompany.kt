package ru.garnetix.migration.entity.catalog

import android.os.Parcel
import android.os.Parcelable
import ru.garnetix.migration.entity.Company
import ru.garnetix.migration.entity.GsonParcel

/** A company row of the catalog list; a VIP tariff row spans two columns. */
class CatalogCompany : Company() {
    var vipTariff: Boolean? = null
    var isFavorite: Boolean = false

    override fun writeToParcel(dest: Parcel, flags: Int) = GsonParcel.write(this, dest)

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CatalogCompany> = GsonParcel.creator(CatalogCompany::class.java)
    }
}
