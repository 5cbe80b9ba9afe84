/*
 * Renders the More tab through data binding against MoreViewModel and carries out the screen
 * changes that the view model requests through the MoreView methods. Badge counts are forwarded
 * from the shared BadgesHolder live data to the view model's onUpdateBadge. The new-version marker
 * is set once from Preferences each time the view is built. Most entries replace the current
 * screen with parent.replaceFragment. Chats instead switch the bottom navigation tab, share and
 * sign-in start activities, and choosing a language recreates the activity. The binding exists
 * only between onCreateView and onDestroyView, so the render methods reach it through a nullable
 * reference.
 */
package ru.garnetix.migration.module.navigation.more

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.util.Locale
import ru.garnetix.R
import ru.garnetix.activity.LoginActivity
import ru.garnetix.databinding.FragmentMoreBinding
import ru.garnetix.fragment.HelpFragment
import ru.garnetix.fragment.certificates.certificates.CertificatesWrapper
import ru.garnetix.fragment.wrapper.DiscountWrapper
import ru.garnetix.migration.common.core.BaseAppFragment
import ru.garnetix.migration.data.Api
import ru.garnetix.migration.entity.Badges
import ru.garnetix.migration.module.navigation.more.balance.BalanceFragment
import ru.garnetix.migration.module.navigation.more.bonuses.BonusesFragment
import ru.garnetix.migration.module.navigation.more.discounts.DiscountsFragment
import ru.garnetix.migration.module.navigation.more.profile.ProfileFragment
import ru.garnetix.migration.module.navigation.more.profile.versions.HistoryVersionFragment
import ru.garnetix.migration.util.BadgesHolder
import ru.garnetix.preferences.Preferences
import ru.garnetix.util.GoogleTabsUtils
import ru.garnetix.util.LocaleHelper

/**
 * The More tab: the user with the balance and bonus summaries, and the entries to the personal
 * screens, the app's links and settings, sign-in and logout.
 */
class MoreFragment : BaseAppFragment(), MoreView {

    /**
     * Created lazily on first access and scoped to this fragment, so it outlives view rebuilds and
     * configuration changes for as long as the fragment lives.
     */
    override val viewModel: MoreViewModel by lazy { ViewModelProvider(this)[MoreViewModel::class.java] }

    /**
     * Held only while the view exists, so the fragment does not keep a destroyed view tree. It is
     * read with safe calls because render calls can arrive when there is no view.
     */
    private var binding: FragmentMoreBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentMoreBinding.inflate(inflater, container, false)
        binding.viewModel = viewModel
        // The view's lifecycle, not the fragment's, so LiveData bound in the layout stops updating
        // once the view is destroyed, even while the fragment stays on the back stack.
        binding.lifecycleOwner = viewLifecycleOwner
        this.binding = binding
        // Tied to the view lifecycle, so each rebuilt view registers one observer and the old
        // observer goes away with the old view. The current value arrives as soon as the view is
        // started.
        BadgesHolder.badges.observe(viewLifecycleOwner) { viewModel.onUpdateBadge(it) }
        // Read once per view creation. A change to the flag while the view is shown appears only
        // after a rebuild or another call to renderHistoryVersionIcon.
        renderHistoryVersionIcon(Preferences.getInstance().isNeedUpdateVersion)
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        // Set on every resume because the toolbar and title are shared, and screens such as
        // BonusesFragment set their own on resume.
        context.showToolbar()
        context.setCurrentTitle(R.string.more_title)
    }

    override fun onDestroyView() {
        // Dropped so the old view tree can be released. Later render calls then do nothing.
        binding = null
        super.onDestroyView()
    }

    override fun setupBadges(badges: Badges) {
        // Zero or a negative count clears the text instead of showing 0. For example, chat = 3
        // shows "3" and chat = 0 shows nothing.
        binding?.tvChatsBadge?.text = if (badges.chat > 0) badges.chat.toString() else ""
    }

    override fun renderHistoryVersionIcon(needUpdate: Boolean) {
        // GONE rather than INVISIBLE, so the icon takes no space when no update is pending.
        binding?.ivNewVersion?.visibility = if (needUpdate) View.VISIBLE else View.GONE
    }

    override fun openProfile() = parent.replaceFragment(ProfileFragment.newInstance())

    override fun onCertificatesClicked() = parent.replaceFragment(CertificatesWrapper.newInstance())

    override fun openDiscounts() = parent.replaceFragment(DiscountsFragment.newInstance())

    override fun openBonuses() = parent.replaceFragment(BonusesFragment.newInstance())

    override fun openBalance() = parent.replaceFragment(BalanceFragment.newInstance())

    /** The chats are a tab of their own. */
    override fun openChats(args: Bundle?) {
        // Setting selectedItemId runs the bottom bar's own selection handling, which switches the
        // screen. If the activity has no such view, nothing happens, and args is not used.
        requireActivity().findViewById<BottomNavigationView>(R.id.bottom_navigation)?.selectedItemId = R.id.nav_chats
    }

    override fun openShareView() {
        // A plain-text ACTION_SEND intent, and the chooser asks for the target app each time.
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, getString(R.string.more_share_text))
        startActivity(Intent.createChooser(intent, getString(R.string.more_share)))
    }

    override fun openHelp() = parent.replaceFragment(HelpFragment.newInstance())

    /** The chosen language is stored and the screen restarts with it. */
    override fun openLanguages() {
        // Each code is named in its own language with the first letter titled in that locale. For
        // example, "ru" gives "Русский" and "en" gives "English".
        val names = LANGUAGES.map { Locale(it).let { l -> l.getDisplayName(l).replaceFirstChar { c -> c.titlecase(l) } } }
        // The checked row is the index of the stored appLang in LANGUAGES. A stored code that is
        // not in the list gives -1, which leaves no row checked.
        AlertDialog.Builder(context)
            .setTitle(R.string.more_choose_language)
            .setSingleChoiceItems(names.toTypedArray(), LANGUAGES.indexOf(Preferences.getInstance().appLang)) { dialog, which ->
                dialog.dismiss()
                // Runs before recreate, so the rebuilt activity starts with the chosen language.
                LocaleHelper.setLocale(context, LANGUAGES[which])
                // Updates the bound label at once, before the recreation rebuilds the screen.
                viewModel.providerLanguage.value = names[which]
                context.recreate()
            }
            .show()
    }

    override fun openPromo() = parent.replaceFragment(DiscountWrapper.newInstance())

    override fun openAuth() {
        // Starts the sign-in screen on top without finishing this activity.
        startActivity(Intent(context, LoginActivity::class.java))
    }

    /**
     * The URL joins Api.main, the stored app language and the social path, so the page follows the
     * chosen language.
     */
    override fun openSocial() =
        GoogleTabsUtils.openGoogleTabs(activity, Api.main + Preferences.getInstance().appLang + "/link/social")

    override fun openVersions() = parent.replaceFragment(HistoryVersionFragment.newInstance())

    companion object {
        // The dialog's positions index into this list, and the stored appLang is looked up in it,
        // so adding a language means adding its code here.
        private val LANGUAGES = listOf("ru", "en")

        // Sets an empty arguments Bundle; this screen passes no values.
        @JvmStatic
        fun newInstance(): MoreFragment = MoreFragment().apply { arguments = Bundle() }
    }
}
