package ru.garnetix.view

import android.content.Context
import android.util.AttributeSet

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import ru.garnetix.adapter.multientry.OverviewTabBarAdapter
import ru.garnetix.listener.SimpleItemClickListener
import ru.garnetix.migration.entity.JournalDay

/**
 * A horizontal row of day tabs over a pager of days. Either an OverviewTabBarAdapter is set from
 * outside, or setTabModel builds one whose tab clicks turn the pager given to setViewPager.
 */
class JournalTabBar(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    private var viewPager: ViewPager? = null

    init {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    }

    fun setTabModel(days: ArrayList<JournalDay>) {
        val tabs = OverviewTabBarAdapter(SimpleItemClickListener { _, i -> viewPager?.currentItem = i })
        tabs.setTabDays(days)
        adapter = tabs
    }

    fun setViewPager(pager: ViewPager?) {
        viewPager = pager
        pager?.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = setSelectedPosition(position)
        })
    }

    fun setSelectedPosition(position: Int) {
        (adapter as? OverviewTabBarAdapter)?.setSelected(position)
        scrollToTab(position, 0f)
    }

    fun scrollToTab(position: Int, offset: Float) {
        if (position >= 0) scrollToPosition(if (offset > 0.5f) position + 1 else position)
    }
}
