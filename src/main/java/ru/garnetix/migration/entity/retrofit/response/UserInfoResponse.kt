package ru.garnetix.migration.entity.retrofit.response

/** The user's totals: balances and bonuses per currency. */
class UserInfoResponse : BaseResponse<UserInfoResponse.Data>() {
    class Data(var balance: List<Value> = ArrayList(), var bonus: List<Value> = ArrayList())

    class Value(var value: Double = 0.0, var iso: String = "")
}
