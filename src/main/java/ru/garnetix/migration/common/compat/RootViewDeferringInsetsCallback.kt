package ru.garnetix.migration.common.compat

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Set on the root view both as insets listener and as animation callback. The persistent inset
 * types are always applied as padding; the deferred ones only once no animation of them runs,
 * so that the translate callbacks can move the views meanwhile.
 */
class RootViewDeferringInsetsCallback(
    private val persistentInsetTypes: Int,
    private val deferredInsetTypes: Int
) : WindowInsetsAnimationCompat.Callback(DISPATCH_MODE_CONTINUE_ON_SUBTREE), OnApplyWindowInsetsListener {

    private var view: View? = null
    private var lastInsets: WindowInsetsCompat? = null
    private var deferring = false

    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        view = v
        lastInsets = insets
        val types = if (deferring) persistentInsetTypes else persistentInsetTypes or deferredInsetTypes
        val typeInsets = insets.getInsets(types)
        v.setPadding(typeInsets.left, typeInsets.top, typeInsets.right, typeInsets.bottom)
        return WindowInsetsCompat.CONSUMED
    }

    override fun onPrepare(animation: WindowInsetsAnimationCompat) {
        if (animation.typeMask and deferredInsetTypes != 0) deferring = true
    }

    override fun onProgress(
        insets: WindowInsetsCompat,
        runningAnimations: MutableList<WindowInsetsAnimationCompat>
    ): WindowInsetsCompat = insets

    override fun onEnd(animation: WindowInsetsAnimationCompat) {
        if (deferring && animation.typeMask and deferredInsetTypes != 0) {
            deferring = false
            val v = view
            val insets = lastInsets
            if (v != null && insets != null) ViewCompat.dispatchApplyWindowInsets(v, insets)
        }
    }
}
