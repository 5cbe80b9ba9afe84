package ru.garnetix.migration.entity.retrofit.response

import ru.garnetix.migration.entity.Service

/** Free times of workers for a service on a day. */
class ServiceTimeResponse : BaseResponse<ArrayList<ServiceTimeResponse.WorkerTime>>() {
    class WorkerTime(
        var employeeInfo: EmployeeInfo = EmployeeInfo(),
        var serviceInfo: Service? = null,
        var time: ArrayList<String> = ArrayList()
    )

    class EmployeeInfo(var id: Int = 0, var name: String? = null, var image: ru.garnetix.migration.entity.Icon? = null)
}
