/*
 * Lists a company's group services and passes taps on to the listeners in events. The row adapter
 * is built once in onCreateView. onBindView sets the title, shows or hides the more button against
 * count, and pushes currency and then items into that adapter, so setCurrency has to come before
 * binding for the value to reach the rows. The widget is itself the more button's click listener
 * and reports its tag through onClick.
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
import ru.garnetix.fragment.groupService.adapter.WidgetGroupServiceAdapter
import ru.garnetix.listener.company.ItemClickListener
import ru.garnetix.listener.company.MoreClickListener
import ru.garnetix.migration.entity.Currency
import ru.garnetix.migration.entity.groupservice.GroupService

class GroupServicesWidget(context: Context) : CompanyWidget<GroupService>(context), View.OnClickListener {
    private var currency: Currency? = null
    private var title: String? = null
    private var widgetGroupServiceAdapter: WidgetGroupServiceAdapter? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?): View? {
        val view = inflater?.inflate(R.layout.view_company_group_services, container, true)
        val recyclerView = view?.findViewById<RecyclerView>(net.garnetix.promnem.R.id.groupServices)
        recyclerView?.isNestedScrollingEnabled = false

        // A row tap maps the adapter position to the service id, and a null id is sent as 0. A tap
        // on the record button passes the class's simple name as the tag, while a tap on any other
        // view passes tagName().
        widgetGroupServiceAdapter = WidgetGroupServiceAdapter { clickedView, i ->
            events?.forEach {
                if (it is ItemClickListener) {
                    if (clickedView.id == R.id.btnRecord) {
                        it.onItemClicked(items[i].id?.toInt() ?: 0, GroupServicesWidget::class.simpleName)
                    } else {
                        it.onItemClicked(items[i].id?.toInt() ?: 0, tagName())
                    }
                }
            }
        }
        recyclerView?.adapter = widgetGroupServiceAdapter

        return view
    }

    override fun onBindView() {
        (containerView?.findViewById<View>(R.id.title) as TextView).text = getTitle()
        // The more button is visible only when fewer services are loaded than count, for example 3
        // of 5.
        containerView?.findViewById<View>(R.id.more_button)?.visibility = if (items.size < count) View.VISIBLE else View.GONE
        setupCount()
        widgetGroupServiceAdapter?.setCurrency(currency)
        widgetGroupServiceAdapter?.setAll(items)
        containerView?.findViewById<View>(R.id.more_button)?.setOnClickListener(this)
    }

    override fun tagName(): String {
        return "GroupServicesWidget"
    }


    fun setCurrency(currency: Currency?) {
        this.currency = currency
    }

    override fun getTitle(): String {
        // A null title falls back to the group services string resource.
        return title ?: Garnetix.getStr(R.string.group_services)
    }

    override fun initCallbacks() {

    }

    /**
     * Sends a tap on the more button to each MoreClickListener, along with this widget's tag.
     */
    override fun onClick(view: View) {
        events?.forEach {
            if (it is MoreClickListener) it.onMoreClick(tagName())
        }
    }

    override val tag: Any?
        get() = tagName()
}
