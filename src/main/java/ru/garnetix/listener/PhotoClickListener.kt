package ru.garnetix.listener

import android.view.View

/**
 * Clicks on a picked attachment in the chat's attachment strip.
 */
interface PhotoClickListener {
    fun onPhotoClick(v: View, position: Int)

    fun onDeleteClick(position: Int)
}
