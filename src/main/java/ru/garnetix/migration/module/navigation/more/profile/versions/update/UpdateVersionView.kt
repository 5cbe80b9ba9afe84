/*
 * What the update sheet does for UpdateVersionViewModel: open a version's link, close itself with
 * or without a code, fill its texts, and expand the description.
 */
package ru.garnetix.migration.module.navigation.more.profile.versions.update

import ru.garnetix.migration.common.core.BaseView
import ru.garnetix.migration.entity.HistoryVersion

interface UpdateVersionView : BaseView {

    fun openTab(historyVersion: HistoryVersion)

    fun dismissDialog()

    fun closeDialog(code: Int)

    fun setTextToTextView(historyVersion: HistoryVersion)

    fun expandDescription()
}
