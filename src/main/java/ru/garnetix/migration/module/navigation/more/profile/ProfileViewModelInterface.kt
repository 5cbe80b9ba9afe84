/*
 * Profile screen actions; as a FilesLoadingListener it also gets uploaded files, handled in
 * onFilesLoaded.
 */
package ru.garnetix.migration.module.navigation.more.profile

import ru.garnetix.migration.data.network.FileLoader

interface ProfileViewModelInterface : FileLoader.FilesLoadingListener {

    fun changePassword()

    fun onPolicyClicked()

    fun onStartOfWeekClicked()

    fun onLogoClicked()

    fun onDeleteAccountClicked()

    fun onProfileClicked()

}
