package ru.garnetix.migration.entity

/** A certificate offered in the city catalog, with the prices as shown. */
class CertificateCityTemplateForm(
    var id: Int = 0,
    var backgroundCityTemplate: String? = null,
    var company: CompanyForm? = null,
    var uIPrice: String? = null,
    var uIDiscount: String? = null
) {
    class CompanyForm(
        var id: Int = 0,
        var icon: String? = null,
        var companyName: String? = null,
        var rating: Float = 0f
    )
}
