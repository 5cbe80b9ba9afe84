/*
 * Reserves room above the first row of each header group and draws cached header views over the
 * list. Header views are built once per header id by header(), which both getItemOffsets and
 * onDrawOver call. onDrawOver pins the group header of the first visible row that has one, and
 * nextGroupTop finds the next group's row so that header can push the pinned one up. The cache is
 * keyed only by id, so invalidateHeaders must be called after the adapter's header content
 * changes.
 */
package ru.garnetix.migration.common.recycler.sticky

import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws the group headers of a StickyRecyclerHeadersAdapter above the first row of each group and
 * keeps the header of the top group pinned to the top of the list until the next one pushes it out.
 */
class StickyRecyclerHeadersDecoration(adapter: StickyRecyclerHeadersAdapter<*>) : RecyclerView.ItemDecoration() {

    /**
     * The cast lets onBindHeaderViewHolder take a holder made by onCreateHeaderViewHolder of the
     * same adapter.
     */
    @Suppress("UNCHECKED_CAST")
    private val adapter = adapter as StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder>
    private val headers = HashMap<Long, View>()

    /** Drops the cached header views, so they are rebuilt from the adapter's current data. */
    fun invalidateHeaders() {
        headers.clear()
    }

    private fun header(parent: RecyclerView, position: Int): View {
        val id = adapter.getHeaderId(position)
        // Built and bound with the first position that asks for this id, measured at the list's
        // full width with unbounded height, and laid out at the origin so onDrawOver can place it
        // by translating the canvas.
        return headers.getOrPut(id) {
            val holder = adapter.onCreateHeaderViewHolder(parent)
            adapter.onBindHeaderViewHolder(holder, position)
            val view = holder.itemView
            view.measure(
                View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
            view
        }
    }

    private fun startsGroup(position: Int): Boolean {
        val id = adapter.getHeaderId(position)
        // A row starts a group when its id is not negative and differs from the previous row's;
        // row 0 needs only the first test.
        return id >= 0 && (position == 0 || adapter.getHeaderId(position - 1) != id)
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position != RecyclerView.NO_POSITION && position < adapter.getItemCount() && startsGroup(position)) {
            // This gap is the slot onDrawOver draws the group's header into.
            outRect.top = header(parent, position).height
        }
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        var pinned = false
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION || position >= adapter.getItemCount() || adapter.getHeaderId(position) < 0) continue
            val first = !pinned
            if (!first && !startsGroup(position)) continue
            val header = header(parent, position)
            // The pinned header stays at the top. Example: with a header 40 high and a next group
            // row at top 60, that row's header fills 20..60, so the pinned header's top becomes
            // min(0, 60 - 80) = -20.
            var top = if (first) maxOf(0, child.top - header.height) else child.top - header.height
            if (first) {
                // The next group's header pushes the pinned one up.
                nextGroupTop(parent, i, position)?.let { next -> top = minOf(top, next - 2 * header.height) }
                pinned = true
            }
            c.save()
            c.translate(0f, top.toFloat())
            header.draw(c)
            c.restore()
        }
    }

    private fun nextGroupTop(parent: RecyclerView, from: Int, position: Int): Int? {
        val id = adapter.getHeaderId(position)
        for (j in from + 1 until parent.childCount) {
            val child = parent.getChildAt(j)
            val p = parent.getChildAdapterPosition(child)
            if (p != RecyclerView.NO_POSITION && p < adapter.getItemCount() && adapter.getHeaderId(p) != id) {
                // A differing row that does not start a group, such as one with a negative id,
                // yields null, so nothing pushes the pinned header.
                return if (startsGroup(p)) child.top else null
            }
        }
        return null
    }
}
