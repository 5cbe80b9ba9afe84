package ru.garnetix.migration.entity.retrofit.response

/** A page of balance or bonus operations. */
class OperationResponse : BaseResponse<OperationResponse.Data>() {
    class Data(var list: ArrayList<Operation> = ArrayList())

    /** One operation: a signed [value], its [name] and [date] as shown. */
    class Operation(var id: Int = 0, var name: String? = null, var value: Double = 0.0, var date: String? = null)
}
