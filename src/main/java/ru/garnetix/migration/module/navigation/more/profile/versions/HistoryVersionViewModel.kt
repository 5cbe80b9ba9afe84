/*
 * Loads version history for the version screen in two chained requests. getActualVersion filters
 * by the installed build code. A non-empty answer means a newer release: it sets the update flag
 * in Preferences and becomes the actual version whose description is shown. loadVersions then
 * fetches up to 20 versions and looks for the installed build. It stores that entry as the actual
 * version when nothing newer was found, and as the current version otherwise. Once providerData
 * holds a non-empty list, init skips the network and only repaints the description.
 */
package ru.garnetix.migration.module.navigation.more.profile.versions

import androidx.lifecycle.MutableLiveData

import ru.garnetix.migration.common.core.BaseViewModel
import ru.garnetix.migration.entity.HistoryVersion
import ru.garnetix.migration.entity.retrofit.request.HistoryVersionsRequest
import ru.garnetix.migration.entity.retrofit.response.HistoryVersionsResponse
import ru.garnetix.preferences.Preferences

class HistoryVersionViewModel : BaseViewModel<HistoryVersionView>(), HistoryVersionViewModelInterface {

    val providerIsActual = MutableLiveData(false)
    val providerCurrentVersion: MutableLiveData<HistoryVersion?> = MutableLiveData(HistoryVersion())
    val providerActualVersion: MutableLiveData<HistoryVersion?> = MutableLiveData(HistoryVersion())
    val providerData = MutableLiveData(HistoryVersionsResponse.Data())

    override fun init() {
        // A null list counts as not empty, so init then takes the repaint branch and shows an
        // empty description.
        val isEmpty = providerData.value?.list?.isEmpty() == true
        if (isEmpty) {
            getActualVersion()
        } else {
            view.updateDescription(providerActualVersion.value?.description ?: "")
        }
    }

    private fun loadVersions(hasLatestVersion: Boolean) {
        // Hidden again in the success callback; getActualVersion hides it without showing it.
        view.showProgressBar()
        val request = HistoryVersionsRequest(LIMIT_VERSIONS, 0, null)
        executeQuery(
            repository.getHistoryVersions(request),
            { (isError, error, data) ->
                view.hideProgressBar()
                when {
                    // An error response goes to onPagingError; a success with an empty or null
                    // list matches no branch and changes nothing, not even providerData.
                    isError -> onPagingError(error, true)
                    data.list.isNullOrEmpty().not() -> {
                        // The entry's version text is read as a number, e.g. "146" matches
                        // CURRENT_VERSION_CODE.
                        val actualVersion = data.list?.find { it.version?.toInt() == CURRENT_VERSION_CODE }
                        if (actualVersion != null) {
                            // With no newer release, the installed build is the actual version, so
                            // its description is shown.
                            if (hasLatestVersion.not()) {
                                providerActualVersion.postValue(actualVersion)
                                view.updateDescription(actualVersion.description ?: "")
                            } else {
                                providerCurrentVersion.postValue(actualVersion)
                            }
                        } else {
                            // The installed build is not in the list: fall back to a bare entry
                            if (hasLatestVersion.not()) {
                                // Without a matching entry, a bare HistoryVersion carrying the
                                // version name stands in, and its description is empty.
                                providerActualVersion.postValue(HistoryVersion(version = CURRENT_VERSION_NAME))
                                view.updateDescription("")
                            } else {
                                providerCurrentVersion.postValue(HistoryVersion(version = CURRENT_VERSION_NAME))
                            }
                        }
                        // Storing the list is what makes later init calls skip both requests.
                        providerData.postValue(data)
                    }
                }
            },
            { onPagingError(it, true) }
        )
    }

    private fun getActualVersion() {
        // The same query as loadVersions, filtered to CURRENT_VERSION_CODE.
        val request = HistoryVersionsRequest(LIMIT_VERSIONS, 0, CURRENT_VERSION_CODE.toString())
        executeQuery(
            repository.getHistoryVersions(request),
            { (isError, error, data) ->
                view.hideProgressBar()
                when {
                    isError -> onPagingError(error, true)
                    else -> {
                        // An empty answer means the installed build is the newest, so the screen
                        // shows it as actual.
                        providerIsActual.postValue(data.list?.isEmpty() == true)
                        // A newer release marks the versions row of More.
                        Preferences.getInstance().isNeedUpdateVersion = data.list.isNullOrEmpty().not()
                        if (data.list.isNullOrEmpty().not()) {
                            data.list?.getOrNull(0)?.also { actualVersion ->
                                providerActualVersion.postValue(actualVersion)
                                view.updateDescription(actualVersion.description ?: "")
                            }
                        }
                        // Runs after every successful answer and tells loadVersions whether a
                        // newer release was found.
                        loadVersions(data.list.isNullOrEmpty().not())
                    }
                }
            },
            { onPagingError(it, true) }
        )
    }

    override fun onHistoryVersionsClicked() {
        // Empty when no actual version is known yet.
        val version = providerActualVersion.value?.version ?: ""
        view.openListVersions(version)
    }

    override fun onVersionUpdateClicked() {
        // Does nothing while the actual version is null.
        providerActualVersion.value?.also {
            view.openUpdateLink(it)
        }
    }

    override fun onExpandClicked() = view.expandDescription()

    override fun updateExpandDescription() {
        // The flag flips on the object itself, and the value is then assigned back to itself so
        // observers are notified.
        providerActualVersion.value?.expandDescription = !providerActualVersion.value?.expandDescription!!
        providerActualVersion.value = providerActualVersion.value
    }

    companion object {
        const val CURRENT_VERSION_CODE = 146

        private const val CURRENT_VERSION_NAME = "5.1.0"

        /**
         * Page size for both requests; each asks from offset 0, so only the first 20 entries are
         * searched.
         */
        private const val LIMIT_VERSIONS = 20
    }
}
