package ru.garnetix.fragment.groupService.groupServices

import ru.garnetix.migration.common.core.BaseViewModel
import ru.garnetix.migration.entity.retrofit.request.GroupServicesRequest

class GroupServicesViewModel : BaseViewModel<GroupServicesView>(), GroupServicesVMInterface {

    override fun loadServices(companyId: Int, limit: Int, offset: Int, isEmpty: Boolean) {
        if (isEmpty) view.showProgressBar()
        executeQuery(repository.getGroupServiceList(GroupServicesRequest(companyId, limit, offset)), {
            if (it.isError) {
                onPagingError(it.error, isEmpty)
                return@executeQuery
            }
            view.hideProgressBar()
            view.hideErrorView()
            view.addServices(it.data.list)
        }, {
            onPagingError(it, isEmpty)
        })
    }
}
