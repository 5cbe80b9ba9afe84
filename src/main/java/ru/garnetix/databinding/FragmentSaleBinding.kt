/*
 * Looks up the discounts list and its empty-state text once on a FrameLayout root. bind casts the
 * view, so a root of any other type throws ClassCastException.
 */
package ru.garnetix.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import android.widget.TextView
import ru.garnetix.R

/** Hand-written as view binding would generate it for res/layout/fragment_sale.xml. */
class FragmentSaleBinding private constructor(val root: FrameLayout) {
    val rvDiscounts: RecyclerView = root.findViewById(R.id.rv_discounts)
    val tvEmpty: TextView = root.findViewById(R.id.tv_empty)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentSaleBinding {
            // Inflates without attaching, so the parent's layout params are applied. The view is
            // then added only when asked, and nothing is added when parent is null.
            val view = inflater.inflate(R.layout.fragment_sale, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        @JvmStatic
        fun bind(view: View): FragmentSaleBinding = FragmentSaleBinding(view as FrameLayout)
    }
}
