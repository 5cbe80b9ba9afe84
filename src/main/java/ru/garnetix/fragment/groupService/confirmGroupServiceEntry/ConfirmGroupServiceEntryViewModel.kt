/*
 * Runs the two network requests behind the confirmation screen and reports their results to the
 * view. Each request shows the progress bar and runs a repository call through executeQuery. On
 * success it hides the bar and passes either the bookings or the success signal to the view.
 * Place-list failures go to onGlobalError, and confirmation failures go to onError.
 */
package ru.garnetix.fragment.groupService.confirmGroupServiceEntry

import ru.garnetix.migration.common.core.BaseViewModel
import ru.garnetix.migration.entity.retrofit.request.GroupConfirmRequest
import ru.garnetix.migration.entity.retrofit.request.PlaceListRequest

class ConfirmGroupServiceEntryViewModel : BaseViewModel<ConfirmGroupServiceEntryView>(),
    ConfirmGroupServiceEntryVMInterface {

    override fun init() {
    }

    override fun getPlaceList(companyId: Int, bookingIds: List<String>) {
        view.showProgressBar()
        executeQuery(repository.getPlaceList(PlaceListRequest(companyId, bookingIds)), { response ->
            if (response.isError) {
                onGlobalError(response.error)
                return@executeQuery
            }
            view.hideProgressBar()
            // A null bookings list becomes an empty one, so the view is still updated and any
            // earlier items are cleared.
            view.updateView(response.data.bookings ?: ArrayList())
        }, { e -> onGlobalError(e) })
    }

    override fun confirmGroupBooking(companyId: Int, bookings: Map<String, Int>) {
        view.showProgressBar()
        executeQuery(
            repository.confirmGroupBooking(
                companyId,
                GroupConfirmRequest(bookings)
            ), { response ->
                if (response.isError) {
                    // This error path also skips hideProgressBar, and entrySuccessCreated is never
                    // called.
                    onError(response.error)
                    return@executeQuery
                }
                view.hideProgressBar()
                view.entrySuccessCreated()
            }, { e -> onError(e) })
    }
}
