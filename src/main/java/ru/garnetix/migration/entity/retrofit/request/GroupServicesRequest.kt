package ru.garnetix.migration.entity.retrofit.request

/** The group services of a company. */
class GroupServicesRequest(companyId: Int) : HashMap<String, String>() {
    init {
        put("company", companyId.toString())
    }
}
