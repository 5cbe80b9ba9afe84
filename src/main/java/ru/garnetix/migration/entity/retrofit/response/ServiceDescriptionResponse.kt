package ru.garnetix.migration.entity.retrofit.response

import ru.garnetix.migration.entity.Service
import ru.garnetix.migration.entity.Worker

/** One service with its description, the workers who do it and the company's other services. */
class ServiceDescriptionResponse : BaseResponse<ServiceDescriptionResponse.Data>() {
    class Data(
        var service: Service? = null,
        var description: String? = null,
        var workerSiblings: ArrayList<Worker>? = null,
        var services: ArrayList<Service> = ArrayList()
    )
}
