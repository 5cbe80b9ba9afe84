/*
 * Binds the profile screen to a ProfileViewModel through two observed LiveData: the user in slot 0
 * and the start-of-week label in slot 1. Each change sets a bit in dirtyFlags and requests a
 * rebind. executeBindings takes the bits under the lock and redraws only what changed. It redraws
 * everything after a new viewModel (4) or a full invalidate (8). The five click targets are
 * re-pointed at the model only on those full passes.
 */
package ru.garnetix.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import ru.garnetix.BR
import ru.garnetix.R
import ru.garnetix.migration.module.navigation.more.profile.ProfileViewModel

/**
 * Hand-written as the data binding compiler would generate it for res/layout/fragment_profile.xml
 * (variable viewModel): the user's avatar, name and phone, the start of the week, and the clicks.
 */
class FragmentProfileBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root, 2) {
    val ivLogo: ImageView = root.findViewById(R.id.iv_logo)
    val llUser: View = root.findViewById(R.id.ll_user)
    val tvName: TextView = root.findViewById(R.id.tv_name)
    val tvPhone: TextView = root.findViewById(R.id.tv_phone)
    val tvStartOfWeek: TextView = root.findViewById(R.id.tv_start_of_week)
    val rowStartOfWeek: View = root.findViewById(R.id.row_start_of_week)
    val rowPolicy: View = root.findViewById(R.id.row_policy)
    val rowDelete: View = root.findViewById(R.id.row_delete)
    /**
     * Bits 1 and 2 are 1 shl the slot index. Every access goes through synchronized(this).
     */
    private var dirtyFlags = 0L  // 1, 2: the LiveData; 4: viewModel; 8: all

    var viewModel: ProfileViewModel? = null
        set(value) {
            field = value
            // Bit 4 makes the next pass re-register both LiveData on the new model and rebuild the
            // listeners.
            synchronized(this) { dirtyFlags = dirtyFlags or 4L }
            notifyPropertyChanged(BR.viewModel)
            super.requestRebind()
        }

    init {
        root.tag = null
        setRootTag(root)
        invalidateAll()
    }

    override fun invalidateAll() {
        // 8 alone selects every group, so bits set earlier need not be kept.
        synchronized(this) { dirtyFlags = 8L }
        requestRebind()
    }

    override fun hasPendingBindings(): Boolean = synchronized(this) { dirtyFlags != 0L }

    override fun setVariable(variableId: Int, value: Any?): Boolean =
        if (variableId == BR.viewModel) { viewModel = value as ProfileViewModel?; true } else false

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int): Boolean {
        // Only slots 0 and 1 are registered. Other ids return false and request no rebind.
        if (localFieldId !in 0..1) return false
        synchronized(this) { dirtyFlags = dirtyFlags or (1L shl localFieldId) }
        return true
    }

    override fun executeBindings() {
        val flags = synchronized(this) { dirtyFlags.also { dirtyFlags = 0L } }
        val vm = viewModel
        // 12 is 4 or 8. For example, flags 2 alone redraws only tvStartOfWeek.
        val all = flags and 12L != 0L
        if (all || flags and 1L != 0L) {
            updateLiveDataRegistration(0, vm?.providerUser)
            // A null viewModel or user sets null name and phone texts, shown as empty.
            val user = vm?.providerUser?.value
            tvName.text = user?.name
            tvPhone.text = user?.phone
            // The avatar load starts again on every change of the user, even when only the name or
            // phone changed. It is always cropped to a circle.
            Glide.with(ivLogo).load(user?.icon).apply(RequestOptions.circleCropTransform()).into(ivLogo)
        }
        if (all || flags and 2L != 0L) {
            updateLiveDataRegistration(1, vm?.providerStartOfWeek)
            tvStartOfWeek.text = vm?.providerStartOfWeek?.value
        }
        if (all) {
            // A null viewModel leaves each of the five views without a listener.
            ivLogo.setOnClickListener(vm?.let { { _: View -> it.onLogoClicked() } })
            llUser.setOnClickListener(vm?.let { { _: View -> it.onProfileClicked() } })
            rowStartOfWeek.setOnClickListener(vm?.let { { _: View -> it.onStartOfWeekClicked() } })
            rowPolicy.setOnClickListener(vm?.let { { _: View -> it.onPolicyClicked() } })
            rowDelete.setOnClickListener(vm?.let { { _: View -> it.onDeleteAccountClicked() } })
        }
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentProfileBinding =
            DataBindingUtil.inflate(inflater, R.layout.fragment_profile, parent, attachToParent)

        /**
         * !! turns a null result into a NullPointerException instead of returning a nullable
         * binding.
         */
        @JvmStatic
        fun bind(view: View): FragmentProfileBinding = DataBindingUtil.bind(view)!!
    }
}
