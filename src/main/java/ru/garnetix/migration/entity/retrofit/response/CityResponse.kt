/*
 * Envelope whose data is a single City, read through getData.
 */
package ru.garnetix.migration.entity.retrofit.response

import ru.garnetix.migration.entity.City

class CityResponse : BaseResponse<City>()
