/*
 * Shows a company's workers through a grid adapter inside an embedded list, with a title and an
 * item count. A tap on a worker is turned into that worker's id plus this widget's tag and sent to
 * every ItemClickListener in events. onBindView sets the title and count and hands the items to
 * the adapter.
 */
package ru.garnetix.view.company

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.adapter.WorkerGridAdapter
import ru.garnetix.listener.SimpleItemClickListener
import ru.garnetix.listener.company.ItemClickListener
import ru.garnetix.listener.company.MoreClickListener
import ru.garnetix.migration.entity.Worker

class WorkersWidget(context: Context) : CompanyWidget<Worker>(context) {

    private var adapter: WorkerGridAdapter? = null

    private var title: String? = null

    override val tag: String get() {
        return "WorkersWidget"
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?): View? {
        val bind = inflater?.inflate(R.layout.view_company_workers, container, true)
        val recycler: RecyclerView? = bind?.findViewById(R.id.workers)

        recycler?.isNestedScrollingEnabled = false

        adapter = WorkerGridAdapter(createItemClick())
        recycler?.adapter = adapter
        return bind
    }

    private fun createItemClick(): SimpleItemClickListener? {
        return SimpleItemClickListener { view, position ->
            events?.forEach {
                if (it is ItemClickListener) {
                    // position indexes items directly, relying on the adapter having been given
                    // the same list in onBindView.
                    it.onItemClicked(items[position].id, tag)
                }
            }
        }
    }

    override fun onBindView() {
        containerView?.findViewById<TextView?>(R.id.title)?.text = getTitle()
        // Unlike the services widget, the more button is always hidden here, though its click
        // listener is still set below.
        containerView?.findViewById<View?>(R.id.more_button)?.visibility = View.GONE
        setupCount()

        containerView?.findViewById<View?>(R.id.more_button)?.setOnClickListener {
            events?.forEach {
                if (it is MoreClickListener) {
                    it.onMoreClick(tag)
                }
            }
        }

        adapter?.setWorkers(items)
    }

    override fun initCallbacks() {}

    override fun getTitle(): String {
        // Falls back to the workers string when no title is set.
        return title ?: Garnetix.getStr(R.string.workers)
    }

}
