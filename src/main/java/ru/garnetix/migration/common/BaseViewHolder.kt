package ru.garnetix.migration.common

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** A list row that draws itself for a position. */
abstract class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    abstract fun render(pos: Int)

    open fun getContainerView(): View = itemView
}
