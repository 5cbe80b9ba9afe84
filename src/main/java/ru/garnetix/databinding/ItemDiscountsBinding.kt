/*
 * Looks up the discount item's image, name and discount views once, from a LinearLayout root. bind
 * casts the view, so another root type throws ClassCastException.
 */
package ru.garnetix.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import ru.garnetix.R

/** Hand-written as view binding would generate it for res/layout/item_discounts.xml. */
class ItemDiscountsBinding private constructor(val root: LinearLayout) {
    val ivImage: ImageView = root.findViewById(R.id.iv_image)
    val tvName: TextView = root.findViewById(R.id.tv_name)
    val tvDiscount: TextView = root.findViewById(R.id.tv_discount)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ItemDiscountsBinding {
            // Inflated detached so the parent's layout params apply. Adding it is left to the next
            // line and skipped when parent is null.
            val view = inflater.inflate(R.layout.item_discounts, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        @JvmStatic
        fun bind(view: View): ItemDiscountsBinding = ItemDiscountsBinding(view as LinearLayout)
    }
}
