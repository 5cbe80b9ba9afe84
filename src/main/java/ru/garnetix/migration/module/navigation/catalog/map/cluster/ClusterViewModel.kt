/*
 * Takes a cluster's company ids and an optional preloaded first page from the arguments, then
 * pages companies by those ids. readArgs must run before loadCompanies. The preloaded page serves
 * offset 0 once and is then dropped, so a later load from offset 0 goes to the server. A tap loads
 * the full company; route, chat and booking only forward to the view.
 */
package ru.garnetix.migration.module.navigation.catalog.map.cluster

import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import ru.garnetix.migration.common.core.BaseViewModel
import ru.garnetix.migration.common.getParcelableArrayListExtra
import ru.garnetix.migration.entity.Company
import ru.garnetix.migration.entity.retrofit.request.CompaniesRequest

/**
 * Pages the companies of a cluster through catalog/by_id; the first page comes with the dialog.
 */
class ClusterViewModel : BaseViewModel<ClusterView>() {

    /** Every company id of the cluster. */
    val providerFullList = MutableLiveData<ArrayList<Int>>(arrayListOf())

    /** The companies loaded so far, shown through the cluster_companies binding adapter. */
    val providerCompanies = MutableLiveData<ArrayList<Company>>(arrayListOf())

    /**
     * Consumed by the first offset-0 load.
     */
    private var firstPage: ArrayList<Company>? = null

    fun readArgs(arguments: Bundle?) {
        // A missing argument gives an empty id list.
        providerFullList.value = arguments?.getIntegerArrayList("companies") ?: arrayListOf()
        firstPage = arguments?.getParcelableArrayListExtra("loading", Company::class.java)
    }

    fun loadCompanies(limit: Int, offset: Int) {
        val loaded = firstPage
        // E.g. 10 ids with 5 preloaded: offset 0 shows those 5 and reports 5 without any request.
        if (offset == 0 && loaded != null) {
            firstPage = null
            providerCompanies.value = loaded
            view.updatePaging(loaded.size)
            return
        }
        // Every request carries all ids together with limit and offset.
        val ids = providerFullList.value.orEmpty()
        executeQuery(repository.apiLoadCompaniesById(CompaniesRequest(ids, limit, offset)), { response ->
            if (response.isError) {
                onPagingError(response.error, offset == 0)
                return@executeQuery
            }
            // A null list counts as an empty page, reported as size 0.
            val page = response.data.list ?: arrayListOf()
            val before = if (offset == 0) emptyList() else providerCompanies.value.orEmpty()
            // A new ArrayList is posted, so observers get a new instance.
            providerCompanies.value = ArrayList(before + page)
            view.updatePaging(page.size)
        }, { onPagingError(it, offset == 0) })
    }

    /** Loads the whole company for the sheet. */
    fun onItemClicked(company: Company) {
        executeQuery(repository.apiLoadCompany(company.id), { response ->
            if (response.isError) onError(response.error) else view.showCompany(response.data)
        }, { onError(it) })
    }

    fun onRouteClicked(company: Company) {
        view.route(company)
    }

    fun onWriteClicked(company: Company) {
        view.showChat(company)
    }

    fun onBookClicked(company: Company) {
        view.showBookingDialog(company)
    }
}
