package ru.garnetix.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A text that shows its first part with "…" until it is expanded. [needMore] tells, right after
 * [setOriginalText], whether the text is long enough to be collapsed.
 */
class ExpandableTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    private var originalText: String = ""
    private var expanded = false

    var needMore: Boolean = false
        private set

    fun setOriginalText(text: String) {
        originalText = text
        needMore = text.length > COLLAPSED_LENGTH || text.lines().size > COLLAPSED_LINES
        render()
    }

    fun toggle() {
        expanded = !expanded
        render()
    }

    private fun render() {
        text = if (expanded || !needMore) originalText else collapsed()
    }

    private fun collapsed(): String =
        originalText.lines().take(COLLAPSED_LINES).joinToString("\n").take(COLLAPSED_LENGTH).trimEnd() + "…"

    companion object {
        private const val COLLAPSED_LENGTH = 150
        private const val COLLAPSED_LINES = 3
    }
}
