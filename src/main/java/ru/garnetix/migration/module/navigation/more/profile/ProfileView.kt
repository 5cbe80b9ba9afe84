/*
 * What ProfileFragment does for ProfileViewModel: the dialogs, the policy link and the avatar
 * picker.
 */
package ru.garnetix.migration.module.navigation.more.profile

import ru.garnetix.migration.common.core.BaseView

interface ProfileView : BaseView {

    fun showPasswordDialog()

    fun openPolicy()

    fun openWeekStartSettings()

    fun showLogo()

    fun showDeleteDialog()

    fun showUserDialog()
}
