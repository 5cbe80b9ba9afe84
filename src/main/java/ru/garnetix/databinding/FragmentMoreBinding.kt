/*
 * Binds the More screen to a MoreViewModel with four observed LiveData slots: user (0), balance
 * (1), bonuses (2) and language (3). Setting viewModel or a change in a slot sets a bit in
 * dirtyFlags and requests a rebind. executeBindings clears the bits under the lock and refreshes
 * only the dirty groups, or all of them when bit 16 or 32 is set. The user group also reads the
 * signed-in state from Preferences, which is not observed, so a change there shows only after the
 * user LiveData fires or a full rebind. Row clicks are wired through click() on full passes only.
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
import ru.garnetix.BR
import ru.garnetix.R
import ru.garnetix.migration.module.navigation.more.MoreViewModel
import ru.garnetix.preferences.Preferences

/**
 * Hand-written as the data binding compiler would generate it for res/layout/fragment_more.xml
 * (variable viewModel): the user's name, balance, bonuses and language, the rows for a signed-in
 * user or a guest, and every row's click.
 */
class FragmentMoreBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root, 4) {
    val tvName: TextView = root.findViewById(R.id.tv_name)
    val tvBalance: TextView = root.findViewById(R.id.tv_balance)
    val tvBonuses: TextView = root.findViewById(R.id.tv_bonuses)
    val tvLanguage: TextView = root.findViewById(R.id.tv_language)
    val tvChatsBadge: TextView = root.findViewById(R.id.tv_chats_badge)
    val ivNewVersion: ImageView = root.findViewById(R.id.iv_new_version)
    val rowProfile: View = root.findViewById(R.id.row_profile)
    val rowBalance: View = root.findViewById(R.id.row_balance)
    val rowBonuses: View = root.findViewById(R.id.row_bonuses)
    val rowDiscounts: View = root.findViewById(R.id.row_discounts)
    val rowCertificates: View = root.findViewById(R.id.row_certificates)
    val rowChats: View = root.findViewById(R.id.row_chats)
    val rowPromo: View = root.findViewById(R.id.row_promo)
    val rowLanguage: View = root.findViewById(R.id.row_language)
    val rowVersions: View = root.findViewById(R.id.row_versions)
    val rowHelp: View = root.findViewById(R.id.row_help)
    val rowShare: View = root.findViewById(R.id.row_share)
    val rowSocial: View = root.findViewById(R.id.row_social)
    val rowAuth: View = root.findViewById(R.id.row_auth)
    val rowLogout: View = root.findViewById(R.id.row_logout)
    /**
     * Bits 1 to 8 are 1 shl the slot index, and 16 and 32 both mean redo everything. Touched only
     * inside synchronized(this).
     */
    private var dirtyFlags = 0L  // 1, 2, 4, 8: the LiveData; 16: viewModel; 32: all

    var viewModel: MoreViewModel? = null
        set(value) {
            field = value
            // Bit 16 forces every group on the next pass, so all four slots are registered on the
            // new model and every row listener is rebuilt for it.
            synchronized(this) { dirtyFlags = dirtyFlags or 16L }
            notifyPropertyChanged(BR.viewModel)
            super.requestRebind()
        }

    init {
        root.tag = null
        setRootTag(root)
        // Starts fully dirty so the first pass fills every text and registers all four slots.
        invalidateAll()
    }

    override fun invalidateAll() {
        // 32 alone selects every group, so any bits already set need not be kept.
        synchronized(this) { dirtyFlags = 32L }
        requestRebind()
    }

    override fun hasPendingBindings(): Boolean = synchronized(this) { dirtyFlags != 0L }

    override fun setVariable(variableId: Int, value: Any?): Boolean =
        if (variableId == BR.viewModel) { viewModel = value as MoreViewModel?; true } else false

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int): Boolean {
        // Slots 0 to 3 are the only ones registered. Other ids return false and cause no rebind.
        if (localFieldId !in 0..3) return false
        synchronized(this) { dirtyFlags = dirtyFlags or (1L shl localFieldId) }
        return true
    }

    /**
     * Captures the viewModel when wiring, and the action runs as an extension on it, so
     * click(rowHelp) { help() } calls vm.help(). With no viewModel the row gets a null listener,
     * so clearing the model disarms every row.
     */
    private fun click(view: View, action: (MoreViewModel.() -> Unit)?) {
        val vm = viewModel
        view.setOnClickListener(if (vm == null || action == null) null else View.OnClickListener { vm.action() })
    }

    override fun executeBindings() {
        val flags = synchronized(this) { dirtyFlags.also { dirtyFlags = 0L } }
        val vm = viewModel
        // 48 is 16 or 32. For example, flags 4 leaves all false and updates only tvBonuses.
        val all = flags and 48L != 0L
        if (all || flags and 1L != 0L) {
            updateLiveDataRegistration(0, vm?.providerUser)
            // A guest sees the sign-in row; a signed-in user sees the personal rows and logout.
            val signedIn = Preferences.getInstance().isUserAuthenticated
            val name = vm?.providerUser?.value?.name
            // A signed-in user whose name is null or empty gets the same guest label as a
            // signed-out user.
            tvName.text = if (signedIn && !name.isNullOrEmpty()) name else root.context.getString(R.string.more_guest)
            val personal = if (signedIn) View.VISIBLE else View.GONE
            // Only these five rows and rowAuth have their visibility changed here; certificates,
            // chats, promo, language, versions, help, share and social are never hidden by this
            // binding.
            listOf(rowProfile, rowBalance, rowBonuses, rowDiscounts, rowLogout).forEach { it.visibility = personal }
            rowAuth.visibility = if (signedIn) View.GONE else View.VISIBLE
        }
        if (all || flags and 2L != 0L) {
            updateLiveDataRegistration(1, vm?.providerBalance)
            // A null provider or value sets a null text, which the TextView shows as empty.
            tvBalance.text = vm?.providerBalance?.value
        }
        if (all || flags and 4L != 0L) {
            updateLiveDataRegistration(2, vm?.providerBonuses)
            tvBonuses.text = vm?.providerBonuses?.value
        }
        if (all || flags and 8L != 0L) {
            updateLiveDataRegistration(3, vm?.providerLanguage)
            tvLanguage.text = vm?.providerLanguage?.value
        }
        // Listeners depend only on the viewModel, not on any LiveData value, so they are rebuilt
        // only on full passes.
        if (all) {
            click(rowProfile) { onProfileClicked() }
            click(rowBalance) { onBalanceClicked() }
            click(rowBonuses) { onBonusesClicked() }
            click(rowDiscounts) { onDiscountsClicked() }
            click(rowCertificates) { onCertificatesClicked() }
            click(rowChats) { onChatsClicked() }
            click(rowPromo) { onPromoClicked() }
            click(rowLanguage) { changeLanguage() }
            click(rowVersions) { onVersionsClicked() }
            click(rowHelp) { help() }
            click(rowShare) { share() }
            click(rowSocial) { onSocialClicked() }
            click(rowAuth) { onAuthClicked() }
            click(rowLogout) { logout() }
        }
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentMoreBinding =
            DataBindingUtil.inflate(inflater, R.layout.fragment_more, parent, attachToParent)

        /**
         * !! turns a null result into a NullPointerException rather than returning a nullable
         * binding.
         */
        @JvmStatic
        fun bind(view: View): FragmentMoreBinding = DataBindingUtil.bind(view)!!
    }
}
