package ru.garnetix.view.company

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ru.garnetix.R
import ru.garnetix.listener.dashboard.DashboardEvent

/**
 * One block of the company page. CompanyInfoAdapter inflates it into a row through onCreateView,
 * keeps the returned view as containerView and calls onBindView; clicks go to the listeners in events.
 */
abstract class CompanyWidget<T>(val context: Context) {

    var items: ArrayList<T> = ArrayList()
    var count: Int = 0
    var events: List<DashboardEvent>? = null
    var containerView: View? = null

    /** The name the page's listeners route by. */
    abstract val tag: Any?

    abstract fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?): View?

    abstract fun onBindView()

    abstract fun getTitle(): String

    abstract fun initCallbacks()

    open fun tagName(): String = javaClass.simpleName

    open fun onActivityResult(requestCode: Int, data: Intent?) {}

    /** Shows count beside the title; nothing while it is 0. */
    fun setupCount() {
        containerView?.findViewById<TextView>(R.id.count)?.text = if (count > 0) count.toString() else ""
    }

    fun requestLayout() {
        setupCount()
        containerView?.requestLayout()
    }
}
