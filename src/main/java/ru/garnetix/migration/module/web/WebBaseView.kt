/*
 * A web screen's view contract: it shows the page at the given URL.
 */
package ru.garnetix.migration.module.web

import ru.garnetix.migration.common.core.BaseView

interface WebBaseView : BaseView {

    fun updateView(url: String)
}
