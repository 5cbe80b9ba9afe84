/*
 * Lists the actions of the More tab's view model: setup with init and readArguments, loading info
 * and logout, badge and update-code events, and one handler for each entry of the screen.
 */
package ru.garnetix.migration.module.navigation.more

import android.os.Bundle
import ru.garnetix.migration.entity.Badges

interface MoreViewModelInterface {

    fun init()

    fun readArguments(arguments: Bundle?)

    fun loadInfo()

    fun logout()

    fun onProfileClicked()

    fun onCertificatesClicked()

    fun onDiscountsClicked()

    fun onBonusesClicked()

    fun onBalanceClicked()

    fun onChatsClicked()

    fun onUpdateBadge(badges: Badges)

    fun onUpdateCodeReceived()

    fun share()

    fun help()

    fun changeLanguage()

    fun onPromoClicked()

    fun onAuthClicked()

    fun onSocialClicked()

    fun onVersionsClicked()
}
