package ru.garnetix.migration.common.core

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import ru.garnetix.Garnetix
import ru.garnetix.R

/**
 * The base of the bottom sheets: a title in an optional toolbar, the state it opens in, and
 * screens put inside it.
 */
abstract class BaseBottomDialog : BottomSheetDialogFragment(), BaseView {

    abstract val viewModel: BaseViewModel<*>

    open val title: String = ""

    open var isToolbar: Boolean = false

    /** The sheet's state on opening (BottomSheetBehavior.STATE_*). */
    var currentState: Int = BottomSheetBehavior.STATE_COLLAPSED
        @JvmName("assignCurrentState") set

    fun setCurrentState(state: Int) {
        currentState = state
    }

    var isCanceledOnTouchOutside: Boolean = true

    private var disableScroll = false
    private var host: Context? = null

    /** The screen that showed this sheet. */
    val parent: BaseAppFragment?
        get() = (parentFragment ?: targetFragment) as? BaseAppFragment ?: shownFrom

    private var shownFrom: BaseAppFragment? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        host = context
    }

    override fun getContext(): BaseActivity = (activity ?: host) as BaseActivity

    val toolbar: Toolbar?
        get() = view?.findViewById(R.id.toolbar)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.attachView(this)
        toolbar?.let {
            it.visibility = if (isToolbar) View.VISIBLE else View.GONE
            it.title = title
        }
        viewModel.init()
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog as? BottomSheetDialog ?: return
        dialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside)
        dialog.behavior.state = currentState
        dialog.behavior.isDraggable = !disableScroll
    }

    fun setDisableScrollView(disable: Boolean) {
        disableScroll = disable
    }

    open fun show(fragmentManager: FragmentManager) {
        // The screen on top: the deepest visible fragment under the manager.
        var top = fragmentManager.fragments.lastOrNull { it is BaseAppFragment && it.isVisible } as? BaseAppFragment
        while (top != null) {
            val child = top.childFragmentManager.fragments.lastOrNull { it is BaseAppFragment && it.isVisible } as? BaseAppFragment ?: break
            top = child
        }
        shownFrom = top ?: shownFrom
        show(fragmentManager, javaClass.simpleName)
    }

    /** Remembers the screen that shows this sheet when it is not the fragment manager's owner. */
    fun show(fragmentManager: FragmentManager, from: BaseAppFragment?) {
        shownFrom = from
        show(fragmentManager, javaClass.simpleName)
    }

    open fun closeDialog(code: Int) {
        dismissAllowingStateLoss()
    }

    /** Closes the sheet itself: subclasses' closeDialog(code) call this one. */
    fun closeDialog() = dismissAllowingStateLoss()

    // The sheet is the view of its view model; progress and errors show as messages only.
    override fun showProgressBar() {}
    override fun hideProgressBar() {}
    override fun showProgressDialog() {}
    override fun hideProgressDialog() {}
    override fun showErrorView(error: ru.garnetix.migration.common.core.error.ApiError?) = showMessage(error?.message)
    override fun hideErrorView() {}
    override fun showMessage(message: String?) = Garnetix.showToast(message)
    override fun showMessage(message: Int) = Garnetix.showToast(message)

    /** Shows [fragment] inside the sheet (R.id.bottom_container). */
    fun replaceFragment(fragment: Fragment) {
        if (view?.findViewById<FrameLayout>(R.id.bottom_container) == null) return
        childFragmentManager.beginTransaction()
            .replace(R.id.bottom_container, fragment, fragment.javaClass.simpleName)
            .commitAllowingStateLoss()
    }
}
