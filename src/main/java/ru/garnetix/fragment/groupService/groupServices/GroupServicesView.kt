/*
 * Extends BaseView with one call that hands the screen a list of group services.
 */
package ru.garnetix.fragment.groupService.groupServices

import ru.garnetix.migration.common.core.BaseView
import ru.garnetix.migration.entity.groupservice.GroupService

interface GroupServicesView : BaseView {
    fun addServices(services: List<GroupService>)
}
