/*
 * Lets the version list's adapter report an update click on one version to its host.
 */
package ru.garnetix.migration.module.navigation.more.profile.versions.list.adapter

import ru.garnetix.migration.entity.HistoryVersion

interface HistoryVersionCallback {

    fun onUpdateClicked(historyVersion: HistoryVersion)
}
