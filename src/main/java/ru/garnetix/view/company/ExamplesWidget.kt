/*
 * Shows a company's example images in a gallery list with a more button. Every way out of the
 * widget ends in onExamplesClick on each ExamplesClickListener in events, whether the tap is on an
 * image or on the more button, and no position or item is passed. onBindView sets the more
 * button's visibility against count and hands items to the gallery adapter.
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
import ru.garnetix.listener.dashboard.ExamplesClickListener
import ru.garnetix.migration.entity.Image

class ExamplesWidget(context: Context) : CompanyWidget<Image>(context) {

    private var adapter: GalleryAdapter? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?): View? {
        val view = inflater?.inflate(R.layout.view_company_examples, container, true)

        adapter = GalleryAdapter(createItemClick())
        view?.findViewById<RecyclerView>(net.garnetix.promnem.R.id.rvExamples)?.also {
            // With nested scrolling off, the enclosing scrolling parent does the scrolling instead
            // of the list.
            it.isNestedScrollingEnabled = false
            it.adapter = adapter
        }
        view?.findViewById<View>(R.id.more_button)?.setOnClickListener {
            events?.forEach {
                if (it is ExamplesClickListener) {
                    it.onExamplesClick()
                }
            }
        }

        return view
    }

    private fun createItemClick() = SimpleItemClickListener { _, _ ->
        events?.forEach {
            if (it is ExamplesClickListener) {
                it.onExamplesClick()
            }
        }
    }

    override fun onBindView() {
        // The more button shows only when fewer items are loaded than count reports: 6 of 10 shows
        // it, 10 of 10 hides it.
        containerView?.findViewById<View>(R.id.more_button)?.visibility = if (items.size < count) View.VISIBLE else View.GONE
        setupCount()
        adapter?.setImagesURLs(items)
    }

    override fun tagName(): String {
        return "ExamplesWidget"
    }

    override fun getTitle(): String {
        return Garnetix.getStr(R.string.examples)
    }

    override fun initCallbacks() {
    }

    override val tag: Any?
        get() = tagName()
}
