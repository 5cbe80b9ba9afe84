/*
 * Binds the dialog_bottom_container layout through the data binding library and exposes only the
 * included company header, which it wraps in a CollapsingCompanyBinding found under
 * container_collapsing. There are no variables and the local field count is zero, so every binding
 * hook does nothing: nothing is ever pending, setVariable rejects every id, and executeBindings
 * has nothing to write.
 */
package ru.garnetix.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingComponent
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import ru.garnetix.R

/**
 * Hand-written equivalent of the generated binding of dialog_bottom_container: the included
 * company header and no variables.
 */
class DialogBottomContainerBinding(component: DataBindingComponent?, root: View) :
    ViewDataBinding(component, root, 0) {

    val containerCollapsing: CollapsingCompanyBinding =
        CollapsingCompanyBinding.bind(root.findViewById(R.id.container_collapsing))

    init {
        root.tag = null
        // Stores this binding as the root's tag so the data binding library can return it again
        // for the same view.
        setRootTag(root)
    }

    override fun invalidateAll() {}

    override fun hasPendingBindings() = false

    override fun setVariable(variableId: Int, value: Any?) = false

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int) = false

    override fun executeBindings() {}

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): DialogBottomContainerBinding =
            DataBindingUtil.inflate(inflater, R.layout.dialog_bottom_container, parent, attachToParent)

        @JvmStatic
        fun bind(view: View): DialogBottomContainerBinding = DataBindingUtil.bind(view)!!
    }
}
