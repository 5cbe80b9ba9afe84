/*
 * Loads one group service through the repository and reports it to GroupServiceView: it shows
 * progress, then on success hides progress and passes the data to updateView, while errors go to
 * onGlobalError.
 */
package ru.garnetix.fragment.groupService.groupServiceItem

import ru.garnetix.migration.common.core.BaseViewModel

class GroupServiceViewModel :
    BaseViewModel<GroupServiceView>(), GroupServiceVMInterface {

    override fun init(companyId: Int, serviceId: Int) {
        view.showProgressBar()
        executeQuery(repository.getGroupServiceItem(companyId, serviceId), {
            // On an error result the progress bar is not hidden here and the error goes to
            // onGlobalError.
            if (it.isError) {
                onGlobalError(it.error)
                return@executeQuery
            }

            view.hideProgressBar()
            view.updateView(it.data)
        }, {
            onGlobalError(it)
        })
    }

    override fun init() {}

}
