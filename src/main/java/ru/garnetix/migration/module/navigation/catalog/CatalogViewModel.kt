/*
 * Builds catalog requests from the current city, category, search text, filter and last known
 * location, and merges each answered page into providerCompanies, one flat list of CatalogHeader
 * and CatalogCompany rows. Offset 0 starts a fresh list; any other offset appends to the current
 * one. Reloads are never started here directly: resetAndLoad only calls the view's invalidate.
 */
package ru.garnetix.migration.module.navigation.catalog

import android.location.Address
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.maps.model.LatLng
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.migration.common.core.BaseViewModel
import ru.garnetix.migration.entity.Category
import ru.garnetix.migration.entity.Filter
import ru.garnetix.migration.entity.catalog.CatalogCompany
import ru.garnetix.migration.entity.catalog.CatalogHeader
import ru.garnetix.migration.entity.retrofit.request.CatalogRequest
import ru.garnetix.util.GarnetixUtils

/**
 * Pages the catalog of the current city with the category, search text and filter, and puts a
 * header before the recommended (VIP) companies and before the others.
 */
class CatalogViewModel : BaseViewModel<CatalogView>() {

    val providerCategory = MutableLiveData<Category?>()
    val providerSearch = MutableLiveData<String?>()
    val providerCity = MutableLiveData<String?>()
    /**
     * The rows in display order: CatalogHeader and CatalogCompany items mixed.
     */
    val providerCompanies = MutableLiveData<List<Any>>(emptyList())

    /**
     * Replaced whole by onFilterReceived and sent with every catalog request.
     */
    private var filter = Filter()

    override fun init() {
        providerCity.value = repository.city.name
    }

    fun loadCatalog(limit: Int, offset: Int) {
        val request = CatalogRequest(
            repository.city.id, providerCategory.value, providerSearch.value, filter,
            repository.lastGeoPoint, limit, offset
        )
        executeQuery(repository.apiLoadCatalog(request), { response ->
            if (response.isError) {
                // An error on offset 0 is flagged as a failure of the first page.
                onPagingError(response.error, offset == 0)
                return@executeQuery
            }
            // A new list, so the one observers already hold is never mutated.
            val rows = ArrayList(if (offset == 0) emptyList() else providerCompanies.value.orEmpty())
            // A header goes in whenever the VIP flag differs from the last company row, looking
            // back across earlier pages; e.g. page one ends with a VIP company and page two starts
            // with a non-VIP one, so the general header lands between them, while a VIP start adds
            // none.
            response.data.list.forEach { company ->
                val last = rows.lastOrNull { it is CatalogCompany } as CatalogCompany?
                if (last == null || last.vipTariff != company.vipTariff) {
                    rows.add(CatalogHeader(Garnetix.getStr(
                        if (company.vipTariff == true) R.string.catalog_vip_header else R.string.catalog_all_header
                    )))
                }
                rows.add(company)
            }
            providerCompanies.value = rows
            // Reports the size of this page alone, not the list's total.
            view.updatePaging(response.data.list.size)
        }, { onPagingError(it, offset == 0) })
    }

    fun onCompanyClicked(companyId: Int, name: String?) {
        view.openCompany(companyId, name)
    }

    /** Adds the company to the favourites or removes it, and redraws its heart once the server agrees. */
    fun changeFavorite(companyId: Int) {
        // Returns silently when the company is not in the current rows.
        val company = providerCompanies.value?.firstOrNull { it is CatalogCompany && it.id == companyId }
                as CatalogCompany? ?: return
        // The current flag picks which call is made.
        val query = if (company.isFavorite) repository.apiRemoveFromFavorites(companyId)
        else repository.apiAddToFavorites(companyId)
        executeQuery(query, { response ->
            if (response.isError) {
                onError(response.error)
                return@executeQuery
            }
            // The row is changed in place, then a new list is posted so observers rebind.
            company.isFavorite = !company.isFavorite
            providerCompanies.value = ArrayList(providerCompanies.value.orEmpty())
        }, { onError(it) })
    }

    fun onNewLocation(location: Address) {
        val latLng = LatLng(location.latitude, location.longitude)
        // The stored point moves only after a shift of more than 1000 in calculateRange's units,
        // so small moves do not change requests.
        if (GarnetixUtils.calculateRange(repository.lastGeoPoint, latLng) > 1000.0) {
            repository.lastGeoPoint = latLng
        }
    }

    fun onFilterReceived(filter: Filter) {
        this.filter = filter
        resetAndLoad()
    }

    fun resetAndLoad() {
        view.invalidate()
    }

    fun onMapClicked() {
        view.openMap(filter, providerCategory.value)
    }

    fun onFilterClicked() {
        view.openFilter(filter, providerCategory.value)
    }

    fun onCityClicked() {
        view.openCity()
    }

    /**
     * Another city was chosen: its name shows and its catalog loads. A choice made before this
     * list was created is its city already.
     */
    fun onCityChanged() {
        // Compared by name, so a city with the shown name counts as unchanged.
        if (providerCity.value == repository.city.name) return
        // init re-reads the name from the repository.
        init()
        resetAndLoad()
    }

    /** Distances depend on the location, so the list loads again. */
    fun onPermissionReceived() {
        resetAndLoad()
    }
}
