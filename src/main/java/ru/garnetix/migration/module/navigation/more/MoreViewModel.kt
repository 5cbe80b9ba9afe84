/*
 * Backs the "more" screen: it holds the user, app language, bonus and balance texts as LiveData
 * and turns each tap into a navigation call on the view. Launch arguments saved by readArguments
 * are used on the next init, which opens bonuses or chats for a matching push and then clears the
 * bundle. init also fetches user info for an authenticated user and puts the first balance and
 * bonus entries into the two texts. Logout calls the API, then logs out locally and posts the user
 * again.
 */
package ru.garnetix.migration.module.navigation.more

import android.os.Bundle

import androidx.lifecycle.MutableLiveData

import ru.garnetix.factory.PushFactory
import ru.garnetix.migration.common.core.BaseViewModel
import ru.garnetix.migration.data.RepositoryImpl
import ru.garnetix.migration.entity.Badges
import ru.garnetix.migration.entity.User
import ru.garnetix.migration.util.BadgesHolder
import ru.garnetix.preferences.Preferences

class MoreViewModel : BaseViewModel<MoreView>(), MoreViewModelInterface {

    /**
     * Seeded from the stored user when the view model is created, and posted again by init and
     * logout so the screen picks up later changes.
     */
    val providerUser = MutableLiveData<User>(Preferences.getInstance().user)
    /**
     * Display name of the app locale, with its first letter upper-cased by that locale's own
     * rules, taken when the view model is created.
     */
    val providerLanguage = MutableLiveData<String>(Preferences.getInstance().appLocale.displayName.capitalize(Preferences.getInstance().appLocale))
    /**
     * Both texts stay "0" until loadInfo gets a non-empty list, and an empty list keeps whatever
     * text was there before.
     */
    val providerBonuses : MutableLiveData<String> = MutableLiveData("0")
    val providerBalance : MutableLiveData<String> = MutableLiveData("0")
    private var startArgs: Bundle? = null

    private var updateNeeded = false

    override fun init() {
        view.setupBadges(BadgesHolder.getBadgesData())
        // Clearing after a bonus push removes every key, so the chat check below then fails and
        // one init never opens both screens, and a later init does not reopen either.
        startArgs?.apply {
            if (containsKey("type") && PushFactory.isBonus(getString("type"))) {
                view.openBonuses()
                clear()
            }
            if (containsKey("message") && PushFactory.isChat(getString("type"))) {
                view.openChats(startArgs)
                // Cleared as for bonuses, so a later init doesn't reopen the chats.
                clear()
            }
        }

        // Guests skip the request, so balance and bonus keep their current text.
        if (Preferences.getInstance().isUserAuthenticated) {
            loadInfo()
        }

        view.renderHistoryVersionIcon(Preferences.getInstance().isNeedUpdateVersion)
        providerUser.postValue(Preferences.getInstance().user)
    }

    override fun onProfileClicked() {
        view.openProfile()
    }

    override fun onCertificatesClicked() {
        view.onCertificatesClicked()
    }

    override fun onDiscountsClicked() {
        view.openDiscounts()
    }

    override fun onBonusesClicked() {
        view.openBonuses()
    }

    override fun onBalanceClicked() {
        view.openBalance()
    }

    override fun onChatsClicked() {
        view.openChats()
    }

    override fun onUpdateBadge(badges: Badges) {
        view.setupBadges(badges)
    }

    override fun readArguments(arguments: Bundle?) {
        startArgs = arguments
    }

    override fun onUpdateCodeReceived() {
        updateNeeded = true
    }

    override fun share() {
        view.openShareView()
    }

    override fun help() {
        view.openHelp()
    }

    override fun changeLanguage() {
        view.openLanguages()
    }

    override fun onPromoClicked() {
        view.openPromo()
    }

    override fun onAuthClicked() {
        view.openAuth()
    }

    override fun onSocialClicked() {
        view.openSocial()
    }

    override fun onVersionsClicked() {
        view.openVersions()
    }

    override fun logout() {
        view.showProgressDialog()
        executeQuery(
            RepositoryImpl.getInstance().apiLogout(Preferences.getInstance().token),
            { response ->
                hideProgressDialog()
                // The local logout runs in both branches, so the user is signed out even when the
                // server call fails.
                root.logout()
                providerUser.postValue(Preferences.getInstance().user)
            },
            {
                hideProgressDialog()
                root.logout()
                providerUser.postValue(Preferences.getInstance().user)
            }
        )

    }

    override fun loadInfo() {
        executeQuery(repository.loadUserInfo(),
                { response ->
                    val balances = response.data.balance
                    val bonuses = response.data.bonus

                    if (balances.isNotEmpty()) {
                        // Only the first entry is shown: value 150 with iso RUB becomes "150 RUB".
                        val balance = balances[0]
                        val formatBalance = "${balance.value} ${balance.iso}"
                        providerBalance.postValue(formatBalance)
                    }

                    if (bonuses.isNotEmpty()) {
                        val bonus = bonuses[0]
                        val formatBonus = "${bonus.value} ${bonus.iso}"
                        providerBonuses.postValue(formatBonus)
                    }

                }, {
            onError(it)
        })
    }
}
