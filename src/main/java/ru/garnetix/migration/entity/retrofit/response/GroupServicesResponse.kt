/*
 * Envelope whose data is a bare list of group services.
 */
package ru.garnetix.migration.entity.retrofit.response

import ru.garnetix.migration.entity.groupservice.GroupService

class GroupServicesResponse : BaseResponse<ArrayList<GroupService>>()
