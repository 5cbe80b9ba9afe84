/*
 * The view side of one group service, which receives the loaded service.
 */
package ru.garnetix.fragment.groupService.groupServiceItem

import ru.garnetix.migration.common.core.BaseView
import ru.garnetix.migration.entity.groupservice.GroupService

interface GroupServiceView : BaseView {
    fun updateView(groupService: GroupService)
}
