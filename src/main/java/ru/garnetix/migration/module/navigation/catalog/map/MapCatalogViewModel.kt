/*
 * Keeps the map catalog's state (filter, category, search text, loaded points and city-level flag)
 * in LiveData and fetches points for the visible map region through the repository. onMapReady
 * must hand over the cluster manager before points can reach the map; until then, loads still
 * update the LiveData but nothing is clustered. loadCatalog merges new points into the catalog by
 * id, or replaces the catalog when the point type changes. A new filter clears the category and
 * resets the map. Company lookups open dialogs on the view, and both error responses and
 * exceptions go to onError.
 */
package ru.garnetix.migration.module.navigation.catalog.map

import android.location.Address

import androidx.lifecycle.MutableLiveData

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.VisibleRegion

import ru.garnetix.migration.common.clustering2.ClusterManager
import ru.garnetix.migration.common.core.BaseViewModel
import ru.garnetix.migration.entity.Category
import ru.garnetix.migration.entity.Filter
import ru.garnetix.migration.entity.retrofit.request.CompaniesRequest
import ru.garnetix.migration.entity.retrofit.request.PointsRequest
import ru.garnetix.migration.entity.retrofit.response.PointsResponse
import ru.garnetix.util.GarnetixUtils

class MapCatalogViewModel : BaseViewModel<MapCatalogView>(), MapCatalogVMInterface {

    var category: Category? = null

    private var clusterManager : ClusterManager<PointsResponse.Point>? = null

    var filter: Filter = Filter()

    val providerSearch: MutableLiveData<String> = MutableLiveData("")

    var providerCatalog: MutableLiveData<ArrayList<PointsResponse.Point>> = MutableLiveData(ArrayList())

    var providerCategory: MutableLiveData<Category?> = MutableLiveData()

    var providerFilter: MutableLiveData<Filter> = MutableLiveData()

    /**
     * Zoom of the previous loadCatalog call. Starting at 14, a first call at zoom 15 skips the
     * request and only re-clusters.
     */
    var lastZoom : Float = 14F

    /**
     * Points listed behind the found button, VIP first. The list is emptied when the response is
     * at city level.
     */
    var providerLoadedCompanies: MutableLiveData<List<PointsResponse.Point>> = MutableLiveData(emptyList())

    var providerCityLevel: MutableLiveData<Boolean> = MutableLiveData(false)

    override fun init() {

        with(providerFilter) { postValue(filter) }

        with(providerCategory) { postValue(category) }
    }

    override fun onMapReady(clusterManager: ClusterManager<PointsResponse.Point>) { this.clusterManager = clusterManager }

 //** ### Catalog #################################################################################

    override fun loadCatalog(visibleRegion: VisibleRegion, zoom: Float) {

        // Zooming in only re-clusters the points already loaded
        if(zoom <= lastZoom) {

            // The request carries the current search text, filter and category. With lastZoom 14,
            // zoom 13 or 14 loads, and zoom 15 does not.
            executeQuery(repository.apiLoadPoints(PointsRequest(visibleRegion, filter, providerSearch.value, category, zoom)),
            { response ->

                when {

                    response.isError ->
                        onError(response.error)

                    // An empty response leaves the catalog, the city flag and the loaded companies
                    // unchanged.
                    response.data.points.isEmpty() -> { }

                    else -> {

                        val points = response.data.points

                        // The first point alone decides city level. Setting value synchronously
                        // lets the next check read it at once, which a pending postValue would
                        // not.
                        providerCityLevel.value = points.first().isCity

                        if (providerCityLevel.value == true)
                            providerLoadedCompanies.postValue(ArrayList())
                        else
                            providerLoadedCompanies.postValue(points.sortedByDescending { point -> point.vip })

                        // Read through value, so a postValue still pending from an earlier
                        // response is not seen here.
                        val catalog = providerCatalog.value

                        // A different point type replaces the catalog instead of merging into it
                        if (!catalog.isNullOrEmpty() && points.first().type != catalog.first().type) {
                            clusterManager?.clearItems()
                            clusterManager?.addItems(points)
                            clusterManager?.cluster()
                            providerCatalog.postValue(points)
                        } else {
                            // Existing points come first, and distinctBy keeps the first
                            // occurrence, so the stored point wins on a duplicate id. For example,
                            // catalog ids [1, 2] plus response [2, 3] give [1, 2, 3], and that
                            // whole list is added to the cluster manager.
                            with((providerCatalog.value ?: ArrayList()) + points) {
                                ArrayList<PointsResponse.Point>(distinctBy { point ->  point.id }).let { list ->
                                    clusterManager?.addItems(list)
                                    clusterManager?.cluster()
                                    providerCatalog.postValue(list)
                                }
                            }
                        }
                    }

                }
            },
            {   exception -> onError(exception) })
        }
        else clusterManager?.cluster()

        // Updated after either branch, so the next call compares against this zoom.
        lastZoom = zoom
    }

    override fun clearSearch() {

        providerSearch.postValue("")
        // Setting value directly lets the following reset and any later load read the cleared text
        // immediately.
        providerSearch.value = ""

        resetAndLoad()
    }

    override fun resetAndLoad(load: Boolean) {

        // Empties the map and the catalog, so the next loadCatalog starts a fresh list instead of
        // merging into old points.
        clusterManager?.clearItems()
        clusterManager?.cluster()

        view.invalidate()

        providerCatalog.value = ArrayList()
        providerCatalog.postValue(ArrayList())
    }

    override fun loadCompanies(companies: List<Int>) {

        // The dialog receives both the fetched list and the full requested id list.
        executeQuery(repository.apiLoadCompaniesById(CompaniesRequest(companies, 20, 0)),
            { response ->
                if (response.isError) onError(response.error)
                else response.data.list?.let { list -> view.showCompaniesDialog(list, companies) }
            },
            { exception -> onError(exception) })
    }

    override fun loadCompany(companyId: Int) {

        executeQuery(repository.apiLoadCompany(companyId),
            { response ->
                if (response.isError) onError(response.error)
                else view.showCompanyDialog(response.data)
            },
            { exception -> onError(exception) })
    }

 //** ### TrackLocation ############################################################################

    override fun onNewLocation(location: Address) {

        val latLng = LatLng(location.latitude, location.longitude)

        // lastGeoPoint moves only when the new location is more than 1000 away by calculateRange.
        // A range of 1200 updates it, and 800 keeps the old point.
        if (GarnetixUtils.calculateRange(repository.lastGeoPoint, latLng) > 1000.0) {
            repository.lastGeoPoint = latLng
        }
    }

 //** ### Filter ###################################################################################

    override fun onFilterReceived(filter: Filter) {

        this.filter = filter
        // Choosing a filter drops any selected category.
        category = null

        with(providerFilter) {

            value = filter
            postValue(filter)
        }

        with(providerCategory) {

            value = null
            // value is already null here, so null is posted as well.
            postValue(value)
        }

        // The view is cleared so the next region load uses the new filter.
        resetAndLoad(false)
    }

 //** ###### OnClick ###############################################################################

    override fun onFilterItemClicked() { view.showFilter(filter, category) }

    override fun onFoundButtonClicked() {

        // Ids are ordered VIP first. The loaded companies are already in that order unless the
        // last response was at city level, where the list is empty.
        val companies: List<Int> = providerLoadedCompanies.value
            ?.sortedByDescending { point -> point.vip }
            ?.map { point -> point.id }
            ?: ArrayList()

        executeQuery(repository.apiLoadCompaniesById(CompaniesRequest(companies, 20, 0)),
            { response ->
                if (response.isError) onError(response.error)
                else response.data.list?.let { list ->
                    view.showCompaniesDialog(list, providerLoadedCompanies.value?.map { point -> point.id } ?: ArrayList())
                }
            },
            { exception -> onError(exception) })
    }
}
