package ru.garnetix.fragment.certificates.certificates

import ru.garnetix.migration.common.core.BaseViewModel
import ru.garnetix.migration.data.RepositoryImpl
import ru.garnetix.migration.entity.CertificateCityTemplateForm

/**
 * Loads the current city's certificates once and keeps them. Later init calls hand the kept list
 * to the view without a new query.
 */
class CertificatesViewModel : BaseViewModel<CertificatesView>() {

    private var items: List<CertificateCityTemplateForm> = emptyList()

    override fun init() {
        // An empty result counts as not loaded, so the next init queries again.
        if (items.isEmpty()) {
            view.showProgressBar()
            executeQuery(repository.getCertificates(RepositoryImpl.getInstance().city.id), {
                if (it.isError) {
                    onGlobalError(it.error)
                    return@executeQuery
                }
                view.hideErrorView()
                view.hideProgressBar()
                items = it.data
                view.setData(it.data)
                // Called after every successful load, whatever the list size.
                view.showEmptyListNotification()
            }) { e ->
                onGlobalError(e)
            }
        } else {
            view.setData(items)
        }
    }
}
