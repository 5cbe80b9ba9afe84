package ru.garnetix.migration.entity.retrofit.response

import ru.garnetix.migration.entity.Category
import ru.garnetix.migration.entity.CertificateCityTemplateForm
import ru.garnetix.migration.entity.Deal
import ru.garnetix.migration.entity.Example

/** The home widgets for the city and location. */
class HomeResponse : BaseResponse<HomeResponse.Data>() {
    class Data(
        var categories: ArrayList<Category> = ArrayList(),
        var vip: ArrayList<CompanyShort> = ArrayList(),
        var deals: ArrayList<Deal> = ArrayList(),
        var banners: ArrayList<Banner> = ArrayList(),
        var examples: ArrayList<Example> = ArrayList(),
        var certificates: ArrayList<CertificateCityTemplateForm> = ArrayList()
    )

    /** A banner: its picture and the link it opens. */
    class Banner(var image: String? = null, var link: String? = null)
}
