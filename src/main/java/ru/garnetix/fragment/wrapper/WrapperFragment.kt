package ru.garnetix.fragment.wrapper

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import ru.garnetix.R
import ru.garnetix.migration.common.BlankViewModel
import ru.garnetix.migration.common.core.BaseAppFragment
import androidx.lifecycle.ViewModelProvider

/**
 * A parent fragment with its own back stack: it shows [rootFragment] first, and the screens
 * inside it open their next screens here (a tab, the company page, a chat, the booking).
 */
abstract class WrapperFragment : BaseAppFragment() {

    override val viewModel by lazy { ViewModelProvider(this)[BlankViewModel::class.java] }

    abstract fun rootFragment(): Fragment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = R.id.wrapper_container }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (childFragmentManager.findFragmentById(R.id.wrapper_container) == null) {
            val root = rootFragment()
            rootTag = root.javaClass.simpleName
            childFragmentManager.beginTransaction()
                .replace(R.id.wrapper_container, root, root.javaClass.simpleName)
                .commitNow()
        }
    }

    private var rootTag: String? = null

    /** The screens kept below the top one in this wrapper's back stack. */
    val stacked: List<Fragment>
        get() = if (!isAdded) emptyList() else
            (listOf(rootTag) + (0 until childFragmentManager.backStackEntryCount).map { childFragmentManager.getBackStackEntryAt(it).name })
                .mapNotNull { tag -> tag?.let { childFragmentManager.findFragmentByTag(it) } }
                .filter { !it.isAdded && it.activity != null }
                .distinct()

    /** The screen on top of this wrapper's stack. */
    val current: Fragment?
        get() = if (isAdded) childFragmentManager.findFragmentById(R.id.wrapper_container) else null

    override fun replaceFragment(fragment: Fragment) {
        childFragmentManager.beginTransaction()
            .replace(R.id.wrapper_container, fragment, fragment.javaClass.simpleName)
            .addToBackStack(fragment.javaClass.simpleName)
            .commitAllowingStateLoss()
    }

    override fun popBackStack() {
        if (childFragmentManager.backStackEntryCount > 0) childFragmentManager.popBackStack()
        else parentFragment.let { if (it is BaseAppFragment) it.popBackStack() else context.popBackStack() }
    }

    override fun clearBackStack() {
        childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    /** Back goes to the screen on top first, then pops this wrapper's stack. */
    override fun onBackPressed(): Boolean {
        val top = current
        if (top is BaseAppFragment && top.onBackPressed()) return true
        if (childFragmentManager.backStackEntryCount > 0) {
            childFragmentManager.popBackStack()
            return true
        }
        return false
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
    }
}
