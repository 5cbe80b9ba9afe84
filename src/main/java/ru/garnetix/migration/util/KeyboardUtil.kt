package ru.garnetix.migration.util

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

/**
 * Keeps a view above the soft keyboard on systems without the insets animation API: while
 * enabled, the view's bottom padding follows the part of the window that the keyboard covers.
 */
class KeyboardUtil(activity: Activity, private val contentView: View) {

    private val decorView: View = activity.window.decorView

    private val listener = ViewTreeObserver.OnGlobalLayoutListener {
        val visible = Rect()
        decorView.getWindowVisibleDisplayFrame(visible)
        val covered = decorView.rootView.height - visible.bottom
        val bottom = if (covered > 0) covered else 0
        if (contentView.paddingBottom != bottom) {
            contentView.setPadding(contentView.paddingLeft, contentView.paddingTop, contentView.paddingRight, bottom)
        }
    }

    fun enable() {
        decorView.viewTreeObserver.addOnGlobalLayoutListener(listener)
    }

    fun disable() {
        decorView.viewTreeObserver.removeOnGlobalLayoutListener(listener)
    }
}
