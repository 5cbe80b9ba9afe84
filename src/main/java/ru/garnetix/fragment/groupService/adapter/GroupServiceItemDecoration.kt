package ru.garnetix.fragment.groupService.adapter

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Overlaps the worker images of a group service row a little, as a stack of avatars.
 */
open class GroupServiceItemDecoration(private val overlap: Int = -8) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.getChildAdapterPosition(view) > 0) outRect.right = overlap
    }
}

/**
 * The same stack of worker images in the company page widget.
 */
class WidgetGroupServiceItemDecoration : GroupServiceItemDecoration(-6)
