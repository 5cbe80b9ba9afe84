/*
 * Carries a Service list in BaseResponse; list stays null unless set.
 */
package ru.garnetix.migration.entity.retrofit.response

import ru.garnetix.migration.entity.Service

class ServicesResponse : BaseResponse<ServicesResponse.Data>() {
    class Data(var list: ArrayList<Service>? = null)
}
