/*
 * Looks up the bonus card's views once, on a CardView root. These are the image, background, dark
 * overlay, and name, price, cashback and entry texts. bind casts the view, so a root of another
 * type throws ClassCastException.
 */
package ru.garnetix.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.cardview.widget.CardView
import android.widget.ImageView
import android.widget.TextView
import ru.garnetix.R

/** Hand-written as view binding would generate it for res/layout/list_item_bonuses.xml. */
class ListItemBonusesBinding private constructor(val root: CardView) {
    /**
     * The same object as root, kept under a second name; changing one changes the other.
     */
    val cvRoot: CardView = root
    val ivImage: ImageView = root.findViewById(R.id.iv_image)
    val ivBackground: ImageView = root.findViewById(R.id.iv_background)
    /**
     * Typed only as View, so just visibility or alpha-style changes are reachable through it.
     */
    val ivDark: View = root.findViewById(R.id.iv_dark)
    val tvName: TextView = root.findViewById(R.id.tv_name)
    val tvPrice: TextView = root.findViewById(R.id.tv_price)
    val tvCashback: TextView = root.findViewById(R.id.tv_cashback)
    val tvEntry: TextView = root.findViewById(R.id.tv_entry)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ListItemBonusesBinding {
            // Inflated detached so the parent's layout params are used; adding it is left to the
            // next line and skipped for a null parent.
            val view = inflater.inflate(R.layout.list_item_bonuses, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        @JvmStatic
        fun bind(view: View): ListItemBonusesBinding = ListItemBonusesBinding(view as CardView)
    }
}
