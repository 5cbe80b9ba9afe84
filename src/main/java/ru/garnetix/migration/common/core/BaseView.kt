package ru.garnetix.migration.common.core

import androidx.annotation.StringRes
import ru.garnetix.migration.common.core.error.ApiError

/**
 * What every screen offers its view model: progress, errors and messages.
 */
interface BaseView {
    fun showProgressBar()
    fun hideProgressBar()
    fun showProgressDialog()
    fun hideProgressDialog()
    fun showErrorView(error: ApiError?)
    fun hideErrorView()
    fun showMessage(message: String?)
    fun showMessage(@StringRes message: Int)
}
