package ru.garnetix.migration.entity.retrofit.response

import ru.garnetix.migration.entity.Balance

/** The balances per company, under the key "bonuses". */
class UserBalanceResponse : BaseResponse<UserBalanceResponse.Data>() {
    class Data(var bonuses: List<Balance>? = null)
}
