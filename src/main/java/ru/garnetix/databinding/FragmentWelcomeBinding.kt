/*
 * Binds the welcome screen's Google and Facebook buttons to a WelcomeViewModel. No LiveData are
 * observed: zero slots, and onFieldChange always returns false. So dirtyFlags only records a new
 * viewModel (1) or a full invalidate (2). executeBindings clears the flags under the lock and, if
 * any bit was set, re-points both listeners at the current model. This binding sets no listener on
 * the other views.
 */
package ru.garnetix.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import ru.garnetix.BR
import ru.garnetix.R
import ru.garnetix.migration.module.auth.welcome.WelcomeViewModel

/**
 * Hand-written as the data binding compiler would generate it for res/layout/fragment_welcome.xml
 * (variable viewModel): the Google and Facebook buttons call viewModel.onGoogleClick() and
 * viewModel.onFacebookClick().
 */
class FragmentWelcomeBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root, 0) {
    val tvSocialTitle: TextView = root.findViewById(R.id.tv_social_title)
    val btnGoogle: TextView = root.findViewById(R.id.btn_google)
    val btnFacebook: TextView = root.findViewById(R.id.btn_facebook)
    val btnVk: TextView = root.findViewById(R.id.btnVk)
    /**
     * The Yandex button is an included layout, so it gets its own binding, built from the view
     * with that id.
     */
    val btnYandex: ViewYandexButtonBinding = ViewYandexButtonBinding.bind(root.findViewById(R.id.btn_yandex))
    val tvDivider: TextView = root.findViewById(R.id.tv_divider)
    val btnPhone: TextView = root.findViewById(R.id.btn_phone)
    val tvTermOfUse: TextView = root.findViewById(R.id.tv_term_of_use)
    val btnPrivacy: TextView = root.findViewById(R.id.btnPrivacy)
    /**
     * 1: viewModel changed. 2: full invalidate. Either bit alone triggers the same work.
     */
    private var dirtyFlags = 0L

    var viewModel: WelcomeViewModel? = null
        set(value) {
            field = value
            // Any new value, including null, marks the buttons for re-wiring on the next pass.
            synchronized(this) { dirtyFlags = dirtyFlags or 1L }
            notifyPropertyChanged(BR.viewModel)
            super.requestRebind()
        }

    init {
        root.tag = null
        setRootTag(root)
        invalidateAll()
    }

    override fun invalidateAll() {
        // Starting at 2 makes the first pass wire the buttons. Before a viewModel is set, that
        // leaves them with null listeners.
        synchronized(this) { dirtyFlags = 2L }
        requestRebind()
    }

    override fun hasPendingBindings(): Boolean = synchronized(this) { dirtyFlags != 0L }

    override fun setVariable(variableId: Int, value: Any?): Boolean =
        if (variableId == BR.viewModel) { viewModel = value as WelcomeViewModel?; true } else false

    /**
     * Nothing is observed, so no field change concerns this binding.
     */
    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int): Boolean = false

    override fun executeBindings() {
        val flags = synchronized(this) { dirtyFlags.also { dirtyFlags = 0L } }
        // Both bits lead to the same work, so only whether any bit is set matters.
        if (flags != 0L) {
            val vm = viewModel
            // A null viewModel clears both listeners.
            btnGoogle.setOnClickListener(vm?.let { { _: View -> it.onGoogleClick() } })
            btnFacebook.setOnClickListener(vm?.let { { _: View -> it.onFacebookClick() } })
        }
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentWelcomeBinding =
            DataBindingUtil.inflate(inflater, R.layout.fragment_welcome, parent, attachToParent)

        /**
         * !! turns a null result into a NullPointerException instead of returning a nullable
         * binding.
         */
        @JvmStatic
        fun bind(view: View): FragmentWelcomeBinding = DataBindingUtil.bind(view)!!
    }
}
