/*
 * The version history screen's rendering and navigation: the description text, the full list for a
 * given current version, the update link, and expanding the description.
 */
package ru.garnetix.migration.module.navigation.more.profile.versions

import ru.garnetix.migration.common.core.BaseView
import ru.garnetix.migration.entity.HistoryVersion

interface HistoryVersionView : BaseView {

    fun updateDescription(description: String)

    fun openListVersions(actualVersion: String)

    fun openUpdateLink(historyVersion: HistoryVersion)

    fun expandDescription()
}
