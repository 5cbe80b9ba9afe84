package ru.garnetix.listener

import android.os.Bundle

/**
 * Gets the arguments of the chat that CreateDialogUtil opened with a company.
 */
fun interface DialogCreateListener {
    fun onDialogCreated(bundle: Bundle)
}
