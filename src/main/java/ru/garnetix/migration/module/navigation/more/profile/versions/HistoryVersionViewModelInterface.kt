/*
 * The version history view model's actions: setup, the list and update clicks, and expanding the
 * description.
 */
package ru.garnetix.migration.module.navigation.more.profile.versions

interface HistoryVersionViewModelInterface {

    fun init()

    fun onHistoryVersionsClicked()

    fun onVersionUpdateClicked()

    fun onExpandClicked()

    fun updateExpandDescription()
}
