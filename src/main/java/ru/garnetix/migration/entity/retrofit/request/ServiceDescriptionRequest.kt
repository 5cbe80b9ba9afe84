package ru.garnetix.migration.entity.retrofit.request

/** One service of a company with its description and workers. */
class ServiceDescriptionRequest(serviceId: Int, companyId: Int) : HashMap<String, String>() {
    init {
        put("service", serviceId.toString())
        put("company", companyId.toString())
    }
}
