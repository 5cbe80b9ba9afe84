/*
 * Wraps the list of MobileCode entries in the BaseResponse envelope.
 */
package ru.garnetix.migration.entity.retrofit.response

import ru.garnetix.migration.entity.MobileCode

class MobileCodeResponse : BaseResponse<ArrayList<MobileCode>>()
