package ru.garnetix.migration.common.recycler

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Spaces the rows of a list (or a grid of spanCount columns) by margin: every row but the first
 * gets margin above it, and columns after the first get margin on their left.
 */
class LayoutMarginDecoration(private val spanCount: Int, private val margin: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        if (position >= spanCount) outRect.top = margin
        if (position % spanCount != 0) outRect.left = margin
    }
}
