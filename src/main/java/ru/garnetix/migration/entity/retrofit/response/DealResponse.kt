/*
 * Envelope whose data is one Deal, read through getData.
 */
package ru.garnetix.migration.entity.retrofit.response

import ru.garnetix.migration.entity.Deal

class DealResponse : BaseResponse<Deal>()
