/*
 * Shows the strings in the "date" argument as a list titled choose_date. Each label is formatted
 * from that day's millis. A tap turns the chosen string into millis again and hands it to
 * onPicked.
 */
package ru.garnetix.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment

import ru.garnetix.R
import ru.garnetix.listener.SelectDateListener
import ru.garnetix.util.DateUtil

/**
 * Offers the days given under "date" ("yyyy-MM-dd"). The pick goes to the listener, or without
 * one to the parent fragment as onActivityResult(999, RESULT_OK, {"date": millis}).
 */
class CalendarDialog : AppCompatDialogFragment() {

    /**
     * Not kept in saved state, so after recreation the pick takes the parent-fragment path until
     * the listener is set again.
     */
    private var listener: SelectDateListener? = null

    fun setDateSelectedListener(listener: SelectDateListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A missing argument gives an empty list, and the dialog then shows only its title.
        val days = arguments?.getStringArrayList("date") ?: ArrayList()
        val labels = days.map { DateUtil.formatDay(DateUtil.getMillis(it)) }.toTypedArray()
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.choose_date)
            .setItems(labels) { _, i -> onPicked(DateUtil.getMillis(days[i])) }
            .create()
    }

    private fun onPicked(millis: Long) {
        val listener = listener
        if (listener != null) {
            listener.onDateSelected(millis)
        } else {
            // With no listener and no parent fragment, the pick is dropped.
            @Suppress("DEPRECATION")
            parentFragment?.onActivityResult(REQUEST, Activity.RESULT_OK, Intent().putExtra("date", millis))
        }
    }

    companion object {
        /**
         * The request code the parent fragment receives in onActivityResult.
         */
        const val REQUEST = 999
    }
}
