package ru.garnetix.migration.entity.retrofit.request

/** The sessions of a group service. */
class ServiceBookingsRequest(companyId: Int, serviceId: Int) : HashMap<String, String>() {
    init {
        put("company", companyId.toString())
        put("service", serviceId.toString())
    }
}
