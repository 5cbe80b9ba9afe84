/*
 * Requests the group booking list for a company and service and hands the sessions to the view. A
 * failed response and a failed call both go to onGlobalError.
 */
package ru.garnetix.fragment.groupService.entryTime

import ru.garnetix.migration.common.core.BaseViewModel
import ru.garnetix.migration.entity.retrofit.request.ServiceBookingsRequest

class GroupServiceEntryTimeViewModel : BaseViewModel<GroupServiceEntryTimeView>(),
    GroupServiceEntryTimeVMInterface {

    override fun loadSessions(companyId: Int, serviceId: Int) {
        view.showProgressBar()
        executeQuery(repository.getGroupBookingList(ServiceBookingsRequest(companyId, serviceId)), {
            if (it.isError) {
                onGlobalError(it.error)
                return@executeQuery
            }
            // The progress bar is hidden only on success; on failure it is left to onGlobalError.
            view.hideProgressBar()
            view.hideErrorView()
            view.showSessions(it.data)
        }, {
            onGlobalError(it)
        })
    }
}
