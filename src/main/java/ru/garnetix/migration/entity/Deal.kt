package ru.garnetix.migration.entity

import android.os.Parcelable
import androidx.annotation.ColorRes
import kotlinx.parcelize.Parcelize

/** A deal (share) of a company: a percent or a fixed discount until [endDate]. */
@Parcelize
class Deal(
    var id: Int = 0,
    var name: String? = null,
    var icon: String? = null,
    var companyIcon: String? = null,
    var companyName: String? = null,
    var address: String = "",
    var viewedCount: Int = 0,
    var endDate: String? = null,
    var discount: Int = 0,
    var isPercent: Boolean = true,
    var company: Company? = null,
    var description: String? = null
) : Parcelable {

    /** Percent deals and fixed-sum deals get different badge tints. */
    @ColorRes
    fun getColorRes(): Int =
        if (isPercent) android.R.color.holo_red_light else android.R.color.holo_orange_dark

    /** The badge text: "-20%" or "-500". */
    fun getDiscountValue(): CharSequence = if (isPercent) "-$discount%" else "-$discount"
}
