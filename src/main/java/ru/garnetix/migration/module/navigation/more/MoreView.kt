/*
 * Declares what MoreFragment does for its view model: render the chat badge and the new-version
 * icon, and open each entry of the More tab, from the profile and balances to sign-in and the
 * version history.
 */
package ru.garnetix.migration.module.navigation.more

import android.os.Bundle
import ru.garnetix.migration.common.core.BaseView
import ru.garnetix.migration.entity.Badges

interface MoreView : BaseView {

    fun setupBadges(badges: Badges)

    fun renderHistoryVersionIcon(needUpdate: Boolean)

    fun openProfile()

    fun onCertificatesClicked()

    fun openDiscounts()

    fun openBonuses()

    fun openBalance()

    fun openChats(args: Bundle? = null)

    fun openShareView()

    fun openHelp()

    fun openLanguages()

    fun openPromo()

    fun openAuth()

    fun openSocial()

    fun openVersions()
}
