/*
 * Envelope whose companies list defaults to null, unlike the catalog's.
 */
package ru.garnetix.migration.entity.retrofit.response

import ru.garnetix.migration.entity.Company

class CompaniesResponse : BaseResponse<CompaniesResponse.Data>() {
    class Data(var list: ArrayList<Company>? = null)
}
