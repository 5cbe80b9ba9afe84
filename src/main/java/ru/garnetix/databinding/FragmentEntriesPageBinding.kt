/*
 * Binds the entries page: a no-auth message block, an entries layout, a tab indicator and a view
 * pager. The message block is wrapped in its own MessageNoAuthEntriesBinding found under
 * auth_layout. bind resolves the nested binding and the three views once and passes them
 * positionally. It casts the root to FrameLayout, so a different root type throws a
 * ClassCastException.
 */
package ru.garnetix.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.viewbinding.ViewBinding
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import ru.garnetix.R

/**
 * View binding of res/layout/fragment_entries_page.xml, written as the binding compiler would
 * generate it.
 */
class FragmentEntriesPageBinding private constructor(
    private val rootView: FrameLayout,
    @JvmField val authLayout: MessageNoAuthEntriesBinding,
    @JvmField val entriesLayout: LinearLayout,
    @JvmField val indicator: TabLayout,
    @JvmField val pager: ViewPager
) : ViewBinding {

    override fun getRoot(): FrameLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentEntriesPageBinding {
            val root = inflater.inflate(R.layout.fragment_entries_page, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(rootView: View): FragmentEntriesPageBinding = FragmentEntriesPageBinding(
            rootView as FrameLayout,
            MessageNoAuthEntriesBinding.bind(rootView.findViewById(R.id.auth_layout)),
            rootView.findViewById(R.id.entries_layout),
            rootView.findViewById(R.id.indicator),
            rootView.findViewById(R.id.pager)
        )
    }
}
