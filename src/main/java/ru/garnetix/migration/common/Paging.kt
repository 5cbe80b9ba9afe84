/*
 * Wraps util Paging, forwarding each limit and offset load request to the subclass's onLoadMore;
 * the other members delegate to it directly.
 */
package ru.garnetix.migration.common

import androidx.recyclerview.widget.RecyclerView
import ru.garnetix.util.Paging as ListPaging

/**
 * Page-by-page loading for screens that load in [onLoadMore]: the same rules as
 * ru.garnetix.util.Paging.
 */
abstract class Paging {

    private val paging = ListPaging { limit, offset -> onLoadMore(limit, offset) }

    val limit: Int
        get() = paging.limit

    val offset: Int
        get() = paging.offset

    abstract fun onLoadMore(limit: Int, offset: Int)

    /**
     * Changes the delegate's page size, so later load requests carry it.
     */
    fun setLimit(limit: Int) {
        paging.limit = limit
    }

    fun load() = paging.load()

    fun updateState(size: Int) = paging.updateState(size)

    fun reset() = paging.reset()

    fun bindRecyclerView(recyclerView: RecyclerView) = paging.bindRecyclerView(recyclerView)
}
