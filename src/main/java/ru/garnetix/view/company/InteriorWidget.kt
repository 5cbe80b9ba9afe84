/*
 * Shows a company's interior photos in a gallery list. onCreateView builds the gallery adapter
 * once, and onBindView refreshes it with items. A tap on a photo reports its position together
 * with the full items list to each CollectionClickListener in events.
 */
package ru.garnetix.view.company

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.adapter.GalleryAdapter
import ru.garnetix.listener.SimpleItemClickListener
import ru.garnetix.listener.company.CollectionClickListener
import ru.garnetix.migration.entity.Image

class InteriorWidget(context: Context) : CompanyWidget<Image>(context) {
    private var adapter: GalleryAdapter? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?): View? {
        val view = inflater?.inflate(R.layout.view_company_interior, container, true)

        adapter = GalleryAdapter(createItemClick())
        view?.findViewById<RecyclerView?>(R.id.interior)?.also {
            // With nested scrolling off, the enclosing scrolling parent scrolls the photos rather
            // than the list itself.
            it.isNestedScrollingEnabled = false
            it.adapter = adapter
        }

        return view
    }

    /**
     * The position refers to the same items list that is passed along with it.
     */
    private fun createItemClick() = SimpleItemClickListener { _, i ->
        events?.forEach {
            if (it is CollectionClickListener) {
                it.onCollectionClicked(i, items)
            }
        }
    }

    override fun onBindView() {
        setupCount()
        adapter?.setImagesURLs(items)
    }

    override fun tagName(): String {
        return "InteriorWidget"
    }

    override fun getTitle(): String {
        return Garnetix.getStr(R.string.interior)
    }

    override fun initCallbacks() {

    }

    override val tag: Any?
        get() = tagName()
}
