package ru.garnetix.migration.common.core

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import io.reactivex.disposables.CompositeDisposable
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.fragment.wrapper.WrapperFragment

/**
 * The base of the activities: the toolbar and its title and colour, the collapsing header, the
 * progress bar and the fragment stack in R.id.container.
 */
abstract class BaseActivity : AppCompatActivity() {

    abstract val layoutId: Int

    val compositeDisposable = CompositeDisposable()

    /** The toolbar colour handed on to the next screens (extra "toolbar_color"). */
    @ColorInt
    var toolbarColor: Int = 0
        private set

    val toolbar: Toolbar
        @JvmName("toolbarView") get() = findViewById(R.id.toolbar)

    fun getToolbar(): Toolbar = toolbar

    var currentTitle: String
        get() = findViewById<Toolbar>(R.id.toolbar)?.title?.toString() ?: ""
        @JvmName("assignCurrentTitle") set(value) = setCurrentTitle(value)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)
        findViewById<Toolbar>(R.id.toolbar)?.let {
            setSupportActionBar(it)
            setToolbarColor(intent.getIntExtra("toolbar_color", Garnetix.getClr(R.color.colorPrimary)))
        }
    }

    fun setCurrentTitle(title: String) {
        supportActionBar?.title = title
        findViewById<Toolbar>(R.id.toolbar)?.title = title
    }

    fun setCurrentTitle(@StringRes title: Int) = setCurrentTitle(getString(title))

    fun setToolbarColor(@ColorInt color: Int) {
        toolbarColor = color
        findViewById<Toolbar>(R.id.toolbar)?.setBackgroundColor(color)
        findViewById<View>(R.id.app_bar)?.background = ColorDrawable(color)
    }

    /** Hides the toolbar and its header inside the app bar, which shrinks to nothing and gives the room back. */
    fun hideToolbar() {
        findViewById<View>(R.id.collapsing_toolbar)?.visibility = View.GONE
    }

    fun showToolbar() {
        findViewById<View>(R.id.collapsing_toolbar)?.visibility = View.VISIBLE
    }

    fun setStatusBarColor(@ColorInt color: Int) {
        window.statusBarColor = color
    }

    fun setStatusBarDark() {
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = false
    }

    fun setStatusBarLight() {
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = true
    }

    fun showProgressBar() {
        findViewById<View>(R.id.progress_bar)?.visibility = View.VISIBLE
    }

    fun hideProgressBar() {
        findViewById<View>(R.id.progress_bar)?.visibility = View.GONE
    }

    /** The header above the toolbar: [px] high, or collapsed to nothing with 0. */
    fun setCollapsingHeight(px: Int, animate: Boolean = false) {
        val header = findViewById<View>(R.id.collapsing_container) ?: return
        header.layoutParams = header.layoutParams.apply { height = px }
        findViewById<AppBarLayout>(R.id.app_bar)?.setExpanded(px > 0, animate)
    }

    fun enableCollapsing(enable: Boolean) {
        val params = findViewById<View>(R.id.collapsing_toolbar)?.layoutParams as? AppBarLayout.LayoutParams ?: return
        params.scrollFlags = if (enable) AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
            AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED else 0
    }

    /** Puts a screen's header layout into the collapsing area (0 empties it). */
    fun insertCollapsingLayout(layout: Int): View? {
        val header = findViewById<ViewGroup>(R.id.collapsing_container) ?: return null
        header.removeAllViews()
        if (layout == 0) {
            setCollapsingHeight(0)
            return null
        }
        return layoutInflater.inflate(layout, header, true)
    }

    fun replaceFragment(fragment: Fragment?) {
        fragment ?: return
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, fragment, fragment.javaClass.simpleName)
            .addToBackStack(fragment.javaClass.simpleName)
            .commitAllowingStateLoss()
    }

    fun replaceFragmentWithoutStack(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, fragment, fragment.javaClass.simpleName)
            .commitAllowingStateLoss()
    }

    fun popBackStack() {
        supportFragmentManager.popBackStack()
    }

    fun findFragmentByTag(tag: String): Fragment? = supportFragmentManager.findFragmentByTag(tag)

    /** The first fragment of [clazz] anywhere in the fragment tree. */
    fun findFragmentByClass(clazz: Class<out Fragment>): Fragment? = allFragments().firstOrNull { clazz.isInstance(it) }

    /** Hands a result to every fragment of [target] class in the tree. */
    fun sendResultToTarget(target: Class<out Fragment>, requestCode: Int, resultCode: Int, data: Intent?) {
        allFragments().filter { target.isInstance(it) }.forEach { it.onActivityResult(requestCode, resultCode, data) }
    }

    private fun allFragments(): List<Fragment> {
        val result = ArrayList<Fragment>()
        fun walk(list: List<Fragment>) = list.forEach { result.add(it); walkChildren(it, result) }
        walk(supportFragmentManager.fragments)
        return result
    }

    private fun walkChildren(fragment: Fragment, result: MutableList<Fragment>) {
        if (!fragment.isAdded) return
        // A wrapper's screens below its top one take results too: they show them on Back.
        val below = (fragment as? WrapperFragment)?.stacked.orEmpty()
        (fragment.childFragmentManager.fragments + below).forEach { result.add(it); walkChildren(it, result) }
    }

    /** Public, so fragments hand results on; they reach the fragments on screen and those below them. */
    @Suppress("DEPRECATION")
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        allFragments().filter { it.activity != null }.forEach { it.onActivityResult(requestCode, resultCode, data) }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The shown fragment (a tab's wrapper), else the last one added to the container.
        val current = supportFragmentManager.primaryNavigationFragment ?: supportFragmentManager.findFragmentById(R.id.container)
        if (current is BaseAppFragment && current.onBackPressed()) return
        if (supportFragmentManager.backStackEntryCount > 0) supportFragmentManager.popBackStack()
        else @Suppress("DEPRECATION") super.onBackPressed()
    }

    override fun onDestroy() {
        compositeDisposable.clear()
        super.onDestroy()
    }
}
