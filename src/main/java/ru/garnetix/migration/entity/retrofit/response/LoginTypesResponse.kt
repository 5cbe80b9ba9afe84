/*
 * Wraps the server's LoginTypes object in the common BaseResponse envelope.
 */
package ru.garnetix.migration.entity.retrofit.response

import ru.garnetix.migration.entity.LoginTypes

class LoginTypesResponse : BaseResponse<LoginTypes>()
