package ru.garnetix.migration.common.core

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.activity.GarnetixActivity
import ru.garnetix.fragment.wrapper.WrapperFragment
import ru.garnetix.migration.common.ErrorView
import ru.garnetix.migration.common.core.error.ApiError

/**
 * The base of the screens. It attaches itself to its view model and starts it once its view
 * exists, shows progress and errors, and moves through the back stack of the wrapper it lives in.
 */
abstract class BaseAppFragment : Fragment(), BaseView {

    abstract val viewModel: BaseViewModel<*>

    /** The header layout this screen puts above the toolbar (0: none). */
    open val insertCollapsingLayout: Int = 0

    /** Set once the screen's content is shown: the progress and the error view go away. */
    var isShown = false
        set(value) {
            field = value
            if (value) {
                hideProgressBar()
                hideErrorView()
            }
        }

    private var host: BaseActivity? = null
    private var progressDialog: Dialog? = null
    private var started = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        host = context as? BaseActivity
    }

    /** The hosting activity, also while detaching. */
    override fun getContext(): BaseActivity = (activity as? BaseActivity) ?: host!!

    /** The fragment this one lives in: its wrapper or its parent screen. */
    val parent: BaseAppFragment
        get() = parentFragment as BaseAppFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.attachView(this)
        if (!started) {
            started = true
            viewModel.readArguments(arguments)
            viewModel.init()
        }
    }

    /** A screen that comes to the front of a wrapper shows the toolbar and its own header (or none); a tab's root shows no back arrow. */
    override fun onResume() {
        super.onResume()
        if (parentFragment is WrapperFragment) {
            context.showToolbar()
            setCollapsible(true)
            val tab = parentFragment as? GarnetixActivity.TabWrapper
            if (tab?.childFragmentManager?.backStackEntryCount == 0) setNavigationIcon(null)
        }
    }

    open fun onBackPressed(): Boolean = false

    open fun onReloadView() {}

    /** The nearest wrapper's back stack, or the activity's. */
    open fun replaceFragment(fragment: Fragment) {
        wrapper()?.replaceFragment(fragment) ?: context.replaceFragment(fragment)
    }

    open fun popBackStack() {
        wrapper()?.popBackStack() ?: context.popBackStack()
    }

    open fun clearBackStack() {
        wrapper()?.clearBackStack()
    }

    private fun wrapper(): WrapperFragment? {
        var f = parentFragment
        while (f != null && f !is WrapperFragment) f = f.parentFragment
        return f as? WrapperFragment
    }

    /** Hands a result to the fragments inside this one. */
    fun sendResultToChilds(requestCode: Int, resultCode: Int, data: Intent?) {
        childFragmentManager.fragments.forEach { it.onActivityResult(requestCode, resultCode, data) }
    }

    fun sendResultToTarget(target: Class<out Fragment>, requestCode: Int, resultCode: Int, data: Intent?) =
        context.sendResultToTarget(target, requestCode, resultCode, data)

    var navigationIcon: Drawable?
        get() = context.toolbar.navigationIcon
        @JvmName("assignNavigationIcon") set(value) = setNavigationIcon(value)

    fun setNavigationIcon(icon: Drawable?) {
        context.toolbar.navigationIcon = icon
        if (icon != null) context.toolbar.setNavigationOnClickListener { @Suppress("DEPRECATION") context.onBackPressed() }
    }

    var bottomNavigationEnabled: Boolean
        get() = context.findViewById<View>(R.id.bottom_navigation)?.visibility == View.VISIBLE
        @JvmName("assignBottomNavigationEnabled") set(value) = setBottomNavigationEnabled(value)

    fun setBottomNavigationEnabled(enabled: Boolean) {
        context.findViewById<BottomNavigationView>(R.id.bottom_navigation)?.visibility =
            if (enabled) View.VISIBLE else View.GONE
    }

    /** Whether the header above the toolbar collapses with the content. */
    fun setCollapsible(collapsible: Boolean) {
        context.insertCollapsingLayout(if (collapsible) insertCollapsingLayout else 0)
        context.enableCollapsing(collapsible && insertCollapsingLayout != 0)
    }

    fun setToolbarEnabled(enabled: Boolean) = if (enabled) context.showToolbar() else context.hideToolbar()

    override fun showProgressBar() = context.showProgressBar()

    override fun hideProgressBar() = context.hideProgressBar()

    override fun showProgressDialog() {
        if (progressDialog?.isShowing == true) return
        progressDialog = AlertDialog.Builder(context).setView(ProgressBar(context)).setCancelable(false).show()
    }

    override fun hideProgressDialog() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    override fun showErrorView(error: ApiError?) {
        val errorView = view?.findViewById<ErrorView>(R.id.view_error) ?: return showMessage(error?.message)
        if (errorView.listener == null) errorView.listener = this as? ErrorView.ErrorListener ?: object : ErrorView.ErrorListener {
            override fun onReloadView() = this@BaseAppFragment.onReloadView()
        }
        errorView.show(error?.message)
    }

    override fun hideErrorView() {
        view?.findViewById<ErrorView>(R.id.view_error)?.visibility = View.GONE
    }

    override fun showMessage(message: String?) = Garnetix.showToast(message)

    override fun showMessage(@StringRes message: Int) = Garnetix.showToast(message)

    override fun onDestroyView() {
        hideProgressDialog()
        super.onDestroyView()
    }
}
