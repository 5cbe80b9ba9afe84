/*
 * A vertical, centred overlay that starts hidden; show sets its message and makes it visible, and
 * the retry button forwards taps to listener.
 */
package ru.garnetix.migration.common

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import ru.garnetix.R

/**
 * The full-screen error of a screen: a message and a retry button that calls the listener.
 */
class ErrorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    interface ErrorListener {
        fun onReloadView()
    }

    /**
     * With no listener set, retry taps do nothing.
     */
    var listener: ErrorListener? = null

    val message = TextView(context).apply {
        id = R.id.tv_message
        gravity = Gravity.CENTER
        setText(R.string.error_loading)
    }

    val retry = Button(context).apply {
        id = R.id.retry_button
        setText(R.string.retry)
        setOnClickListener { listener?.onReloadView() }
    }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(context.getColor(R.color.colorBackground))
        // Clickable so taps on the overlay are consumed rather than reaching the views beneath it.
        isClickable = true
        addView(message)
        addView(retry)
        visibility = View.GONE
    }

    fun show(text: String?) {
        // Null or empty text falls back to the default message, so show(null) still shows
        // something readable.
        message.text = if (text.isNullOrEmpty()) context.getString(R.string.error_loading) else text
        visibility = View.VISIBLE
    }
}
