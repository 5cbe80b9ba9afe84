/*
 * The view side of the session screen, which receives the loaded sessions.
 */
package ru.garnetix.fragment.groupService.entryTime

import ru.garnetix.migration.common.core.BaseView
import ru.garnetix.migration.entity.groupservice.ServiceBooking

interface GroupServiceEntryTimeView : BaseView {
    fun showSessions(sessions: List<ServiceBooking>)
}
