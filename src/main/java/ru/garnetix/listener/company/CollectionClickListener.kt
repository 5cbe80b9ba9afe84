package ru.garnetix.listener.company

import ru.garnetix.listener.dashboard.DashboardEvent
import ru.garnetix.migration.entity.ImageAdapter

/** An image of a collection was tapped; the whole collection goes along to open the album. */
interface CollectionClickListener : DashboardEvent {
    fun onCollectionClicked(position: Int, collection: ArrayList<out ImageAdapter>)
}
