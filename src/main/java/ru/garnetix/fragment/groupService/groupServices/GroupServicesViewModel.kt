/*
 * Loads one page of a company's group services and appends it in the view. isEmpty decides whether
 * the progress bar is shown at the start, and it goes to onPagingError for both a failed response
 * and a failed call.
 */
package ru.garnetix.fragment.groupService.groupServices

import ru.garnetix.migration.common.core.BaseViewModel
import ru.garnetix.migration.entity.retrofit.request.GroupServicesRequest

class GroupServicesViewModel : BaseViewModel<GroupServicesView>(), GroupServicesVMInterface {

    override fun loadServices(companyId: Int, limit: Int, offset: Int, isEmpty: Boolean) {
        if (isEmpty) view.showProgressBar()
        // The list is paged like the others: limit and offset go along with the company.
        val request = GroupServicesRequest(companyId).apply {
            put("limit", limit.toString())
            put("offset", offset.toString())
        }
        executeQuery(repository.getGroupServiceList(request), {
            if (it.isError) {
                onPagingError(it.error, isEmpty)
                return@executeQuery
            }
            // This runs on every success, even when isEmpty was false and the bar was never shown.
            view.hideProgressBar()
            view.hideErrorView()
            view.addServices(it.data)
        }, {
            onPagingError(it, isEmpty)
        })
    }
}
