/*
 * Actions the map catalog screen sends to its view model: map setup with the cluster manager,
 * loading points for the visible region and zoom, opening one or several companies, and location,
 * filter and search changes.
 */
package ru.garnetix.migration.module.navigation.catalog.map

import android.location.Address
import com.google.android.gms.maps.model.VisibleRegion
import ru.garnetix.migration.common.clustering2.ClusterManager
import ru.garnetix.migration.entity.Filter
import ru.garnetix.migration.entity.retrofit.response.PointsResponse

interface MapCatalogVMInterface {
    fun onMapReady(clusterManager: ClusterManager<PointsResponse.Point>)
    fun loadCatalog(visibleRegion: VisibleRegion, zoom: Float)
    fun clearSearch()
    fun resetAndLoad(load: Boolean = true)
    fun loadCompanies(companies: List<Int>)
    fun loadCompany(companyId: Int)
    fun onNewLocation(location: Address)
    fun onFilterReceived(filter: Filter)
    fun onFilterItemClicked()
    fun onFoundButtonClicked()
}
