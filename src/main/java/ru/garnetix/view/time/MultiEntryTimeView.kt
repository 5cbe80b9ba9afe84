/*
 * Lays out the given times four to a row in a vertical LinearLayout and rebuilds every row on each
 * parseDates call. date and entryPosition are read only when a button is tapped, so they may be
 * set before or after the buttons are built.
 */
package ru.garnetix.view.time

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

import ru.garnetix.listener.TimeChooseListener

/**
 * The free times of one day as rows of buttons. A tap reports the day, the time ("HH:mm") and
 * entryPosition to the listener.
 */
class MultiEntryTimeView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private var listener: TimeChooseListener? = null
    private var diffTime = false
    var date: String? = null
    var entryPosition = 0
    var discountId = 0

    init {
        orientation = VERTICAL
    }

    fun setTimeChooseListener(listener: TimeChooseListener) {
        this.listener = listener
    }

    fun setDiffTime(diffTime: Boolean) {
        this.diffTime = diffTime
    }

    /**
     * Six times, for example, make a row of four and a row of two; each button has weight 1 and
     * width 0, so the two in the short row share its width equally.
     */
    fun parseDates(times: List<String>?) {
        removeAllViews()
        var row: LinearLayout? = null
        // A null or empty list just clears the view.
        times.orEmpty().forEachIndexed { i, time ->
            if (i % COLUMNS == 0) {
                row = LinearLayout(context).also { addView(it) }
            }
            row?.addView(TextView(context).apply {
                text = time
                gravity = Gravity.CENTER
                setPadding(16, 16, 16, 16)
                layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                // A tap made while date is still null is dropped.
                setOnClickListener { date?.let { day -> listener?.onTimeChoose(day, time, entryPosition) } }
            })
        }
    }

    companion object {
        private const val COLUMNS = 4
    }
}
