package ru.garnetix.migration.entity.company

import android.os.Parcel
import android.os.Parcelable
import ru.garnetix.migration.entity.Company
import ru.garnetix.migration.entity.GsonParcel
import ru.garnetix.migration.entity.Image
import ru.garnetix.migration.entity.Service

/**
 * The full company page as the server sends it: the company plus its schedule, links, services
 * and what the signed-in client holds there.
 */
class CompanyInfo : Company() {
    var background: Image? = null
    var scheduleString: String = ""
    var singleSchedule: String? = null
    var phones: List<String> = ArrayList()
    var links: ArrayList<Link>? = null
    var isFavorites: Boolean = false
    var isGroupServicesEnabled: Boolean = false
    var clientInfo: ClientInfo? = null
    var services: Services? = null

    /** The number of reviews behind [rating]. */
    var ratingCount: Int = 0

    /** The same flag as [vip], under the name the booking dialog uses. */
    @get:JvmName("isVipFlag")
    @set:JvmName("setVipFlag")
    var isVip: Boolean
        get() = vip
        set(value) {
            vip = value
        }

    /** A plain Company with the fields the booking and review screens pass on. */
    fun ejectCompany(): Company {
        val company = Company(id, name, images, categories)
        company.companyName = companyName
        company.categoriesString = categoriesString
        company.addressString = addressString
        company.rating = rating
        company.vip = vip
        company.vipStatus = vipStatus
        company.latLng = latLng
        company.address = address
        company.currency = currency
        company.isMaster = isMaster
        company.workerID = workerID
        company.titles = titles
        company.warning = warning
        return company
    }

    /** Takes a new review's stars into the average. */
    fun addRating(value: Int) {
        rating = (rating * ratingCount + value) / (ratingCount + 1)
        ratingCount++
    }

    /** Takes a removed review's stars out of the average. */
    fun removeRating(value: Int) {
        if (ratingCount <= 1) {
            rating = 0f
            ratingCount = 0
            return
        }
        rating = (rating * ratingCount - value) / (ratingCount - 1)
        ratingCount--
    }

    override fun writeToParcel(dest: Parcel, flags: Int) = GsonParcel.write(this, dest)

    /** A link of the company: [value] as shown, [fullLink] as opened. */
    class Link(var value: String = "", var fullLink: String = "")

    class ClientInfo(var balance: Double = 0.0, var bonus: Bonus = Bonus())

    class Bonus(var balance: Double = 0.0, var cashback: Double = 0.0)

    class Services(var list: ArrayList<Service> = ArrayList())

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CompanyInfo> = GsonParcel.creator(CompanyInfo::class.java)
    }
}
