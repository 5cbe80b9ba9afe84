package ru.garnetix.migration.entity.retrofit.response

import ru.garnetix.migration.entity.catalog.CatalogCompany

/** A page of the catalog list. */
class CatalogResponse : BaseResponse<CatalogResponse.Data>() {
    class Data(var list: ArrayList<CatalogCompany> = ArrayList())
}
