/*
 * Carries the user's Discount list in BaseResponse; discounts stays null unless set.
 */
package ru.garnetix.migration.entity.retrofit.response

import ru.garnetix.migration.entity.Discount

class UserDiscountResponse : BaseResponse<UserDiscountResponse.Data>() {
    class Data(var discounts: ArrayList<Discount>? = null)
}
