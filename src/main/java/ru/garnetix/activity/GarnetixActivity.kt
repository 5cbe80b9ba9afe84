package ru.garnetix.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.google.android.material.bottomnavigation.BottomNavigationView
import ru.garnetix.R
import ru.garnetix.fragment.entry.EntriesFragment
import ru.garnetix.fragment.wrapper.WrapperFragment
import ru.garnetix.migration.common.core.BaseActivity
import ru.garnetix.migration.util.BadgesHolder
import ru.garnetix.preferences.Preferences
import ru.garnetix.service.BadgesService
import ru.garnetix.util.LocaleHelper

/**
 * The main screen: a bottom bar of tabs, each a wrapper with its own back stack.
 */
class GarnetixActivity : BaseActivity() {

    override val layoutId = R.layout.activity_main

    private val bottomBar: BottomNavigationView
        get() = findViewById(R.id.bottom_navigation)

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reaching the main screen ends the first start: later starts skip the sign-in screens.
        Preferences.getInstance().isStarted = true
        TABS.filterValues { it() == null }.keys.forEach { bottomBar.menu.removeItem(it) }
        bottomBar.setOnItemSelectedListener { showTab(it.itemId); true }
        bottomBar.setOnItemReselectedListener { (supportFragmentManager.findFragmentByTag(tag(it.itemId)) as? WrapperFragment)?.clearBackStack() }
        if (savedInstanceState == null && bottomBar.menu.size() > 0) showTab(bottomBar.menu.getItem(0).itemId)
        BadgesHolder.badges.observe(this) { badges ->
            setBadge(R.id.nav_chats, badges.chat)
            setBadge(R.id.nav_entries, badges.journal)
        }
    }

    override fun onResume() {
        super.onResume()
        if (Preferences.getInstance().isUserAuthenticated) {
            BadgesService.enqueueWork(this, Intent(this, BadgesService::class.java))
        }
    }

    private fun setBadge(item: Int, count: Int) {
        if (bottomBar.menu.findItem(item) == null) return
        if (count > 0) bottomBar.getOrCreateBadge(item).number = count else bottomBar.removeBadge(item)
    }

    private fun tag(item: Int) = "tab_$item"

    /** Shows the tab's wrapper, keeping the others (and their back stacks) hidden. */
    private fun showTab(item: Int) {
        // The tab's name first, so a screen that sets its own title on resume wins.
        setCurrentTitle(bottomBar.menu.findItem(item).title.toString())
        val transaction = supportFragmentManager.beginTransaction()
        val existing = supportFragmentManager.findFragmentByTag(tag(item))
        // The other tabs stay started but not resumed, paused before the shown tab's screen resumes.
        supportFragmentManager.fragments.filter { it is TabWrapper && it !== existing }
            .forEach { transaction.hide(it).setMaxLifecycle(it, Lifecycle.State.STARTED) }
        val target = existing ?: TabWrapper.newInstance(item).also { transaction.add(R.id.container, it, tag(item)) }
        if (existing != null) transaction.show(existing).setMaxLifecycle(existing, Lifecycle.State.RESUMED)
        transaction.setPrimaryNavigationFragment(target)
        transaction.commitNowAllowingStateLoss()
    }

    /** A booking ends with 221 and its new entries ("super"), which the Entries tab takes as ENTRIES_CODE. */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == 221) sendResultToTarget(EntriesFragment::class.java, EntriesFragment.ENTRIES_CODE, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /** A tab: a wrapper whose first screen is the tab's root. */
    class TabWrapper : WrapperFragment() {
        override fun rootFragment(): Fragment = TABS.getValue(requireArguments().getInt("tab"))()!!

        companion object {
            fun newInstance(item: Int) = TabWrapper().apply { arguments = Bundle().apply { putInt("tab", item) } }
        }
    }

    companion object {

        /** Each tab's root screen; a tab whose screen is not there stays off the bar. */
        private val TABS: Map<Int, () -> Fragment?> = linkedMapOf(
            R.id.nav_home to { ru.garnetix.migration.module.navigation.dashboard.DashboardFragment() }, // home
            R.id.nav_catalog to { ru.garnetix.migration.module.navigation.catalog.CatalogFragment() }, // catalog
            R.id.nav_entries to { EntriesFragment() }, // entries
            R.id.nav_chats to { ru.garnetix.fragment.chat.DialogsFragment() }, // chats
            R.id.nav_more to { ru.garnetix.migration.module.navigation.more.MoreFragment.newInstance() } // more
        )

        /** Opens the main screen in place of the ones there (an earlier main screen, the sign-in). */
        fun getStartIntent(context: Context): Intent = Intent(context, GarnetixActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }
}
