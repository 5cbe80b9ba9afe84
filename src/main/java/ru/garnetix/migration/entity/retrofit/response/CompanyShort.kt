package ru.garnetix.migration.entity.retrofit.response

import ru.garnetix.migration.entity.Image

/** A company as the home widgets list it (VIP row). */
class CompanyShort(
    var id: Int = 0,
    var name: String? = null,
    var image: Image? = null,
    var categories: ArrayList<Int>? = null,
    var vipStatus: Boolean = false,
    private var categoriesString: String? = null
) {
    fun getCategoriesString(): String? = categoriesString
}
