package ru.garnetix.migration.entity.retrofit.request

import ru.garnetix.migration.entity.Service

/** The price and length of each service per worker: company, discount, services (ids in order). */
class ServiceInfoRequest(companyId: Int, discountId: Int, services: ArrayList<Service>) : HashMap<String, String>() {
    init {
        put("company", companyId.toString())
        put("discount", discountId.toString())
        put("services", services.joinToString(",") { it.id.toString() })
    }
}
