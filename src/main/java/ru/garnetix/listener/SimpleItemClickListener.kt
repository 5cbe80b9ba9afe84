package ru.garnetix.listener

import android.view.View

/** A row (or a view inside it) at position was tapped. */
fun interface SimpleItemClickListener {
    fun onItemClick(v: View?, position: Int)
}
