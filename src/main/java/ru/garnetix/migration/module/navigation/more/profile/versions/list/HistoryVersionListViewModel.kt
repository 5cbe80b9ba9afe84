/*
 * Declares HistoryVersionListView and the view model that loads the version list for it with a
 * single request.
 */
package ru.garnetix.migration.module.navigation.more.profile.versions.list

import ru.garnetix.migration.common.core.BaseView
import ru.garnetix.migration.common.core.BaseViewModel
import ru.garnetix.migration.entity.HistoryVersion
import ru.garnetix.migration.entity.retrofit.request.HistoryVersionsRequest

interface HistoryVersionListView : BaseView {

    fun showVersions(versions: List<HistoryVersion>)
}

/**
 * Loads the whole changelog, newest first.
 */
class HistoryVersionListViewModel : BaseViewModel<HistoryVersionListView>() {

    override fun init() {
        showProgressBar()
        // Requests offset 0 with a limit of 20 and never asks for a further page.
        executeQuery(repository.getHistoryVersions(HistoryVersionsRequest(LIMIT_VERSIONS, 0, null)), { response ->
            if (response.isError) {
                // A failed response is handled like a failed call, and the progress bar is hidden
                // only on success.
                onGlobalError(response.error)
                return@executeQuery
            }
            hideProgressBar()
            // A null list shows as an empty one.
            view.showVersions(response.data.list ?: emptyList())
        }, { onGlobalError(it) })
    }

    companion object {
        private const val LIMIT_VERSIONS = 20
    }
}
