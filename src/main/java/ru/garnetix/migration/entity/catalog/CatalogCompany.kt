package ru.garnetix.migration.entity.catalog

/**
 * A company row of the catalog list. A company with a VIP tariff spans the whole row.
 */
class CatalogCompany(
    val id: Int = 0,
    val name: String? = null,
    val categories: String? = null,
    val address: String? = null,
    val rating: Float = 0f,
    val image: String? = null,
    val vipTariff: Boolean = false,
    var favorite: Boolean = false
)
