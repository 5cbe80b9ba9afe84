/*
 * Pages through a fixed list of fragments that the caller builds up front, with only the visible
 * page resumed. Titles are optional and matched to pages by index.
 */
package ru.garnetix.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * Pages over a fixed list of fragments, with optional page titles.
 */
class SimplePagerAdapter(fm: FragmentManager, private val fragments: ArrayList<Fragment>) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Replaced as a whole by setTitles; it may be shorter than the fragment list.
     */
    private var titles: ArrayList<String> = ArrayList()

    fun setTitles(titles: ArrayList<String>) {
        this.titles = titles
        notifyDataSetChanged()
    }

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size

    /**
     * A page past the end of the titles list gets null, so pages show no title when setTitles was
     * never called.
     */
    override fun getPageTitle(position: Int): CharSequence? = titles.getOrNull(position)
}
