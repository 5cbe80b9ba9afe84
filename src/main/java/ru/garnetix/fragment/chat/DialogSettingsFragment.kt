/*
 * Shows the settings screen for one chat dialog: its icon, name, a participant label, switches for
 * favorite and notifications, a link to the company and an exit action. newInstance packs the
 * state into the argument bundle, onViewCreated reads it back, and setupView draws it. setupView
 * runs again after a failed switch request and when an updated dialog arrives through
 * onActivityResult. Each toggle sends a request through the view model's executeQuery, and on
 * success the new state goes out to other fragments as an Intent. Leaving passes through a
 * DeleteDialog confirmation whose answer comes back through onActivityResult.
 */
package ru.garnetix.fragment.chat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.materialswitch.MaterialSwitch
import java.io.Serializable
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.dialog.DeleteDialog
import ru.garnetix.fragment.wrapper.CompanyWrapper
import ru.garnetix.migration.common.BlankViewModel
import ru.garnetix.migration.common.core.BaseAppFragment
import ru.garnetix.migration.common.getParcelable
import ru.garnetix.migration.common.getParcelableArrayListExtra
import ru.garnetix.migration.common.getParcelableExtra
import ru.garnetix.migration.entity.ChatUser
import ru.garnetix.migration.entity.Dialog
import ru.garnetix.util.ColorUtils

class DialogSettingsFragment: BaseAppFragment(), View.OnClickListener,
    CompoundButton.OnCheckedChangeListener {

    override val viewModel by lazy {
        ViewModelProvider(this).get(BlankViewModel::class.java)
    }

    private var companyID = 0
    private var companyName: String? = null
    private var dialog: Dialog? = null
    private var users: ArrayList<ChatUser>? = null

    override fun onResume() {
        super.onResume()
        context.setCurrentTitle(Garnetix.getStr(R.string.dialog_info))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_dialog_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing "bsID" gives 0, and that id goes both to CompanyWrapper and to apiExitDialog.
        companyID = arguments?.getInt("bsID") ?: 0
        companyName = arguments?.getString("title")
        // The dialog may be null here; every later use falls back, for example to id 0 in each
        // request.
        dialog = arguments?.getParcelableExtra("dialog", Dialog::class.java)
        users = arguments?.getParcelableArrayListExtra("users", ChatUser::class.java)

        setupView()
    }

    private fun setupView() {
        if (dialog?.icon == null) {
            // With no icon, the background comes from the dialog id, so a given dialog always gets
            // the same placeholder; a null dialog uses 0.
            requireView().findViewById<ImageView>(R.id.user_icon).background = ColorUtils.createFixedBackground(dialog?.id ?: 0)
        } else {
            val requestOptions = RequestOptions.circleCropTransform()
            Glide.with(context).applyDefaultRequestOptions(requestOptions).load(dialog?.icon).into(
                requireView().findViewById<ImageView>(R.id.user_icon))
        }
        requireView().findViewById<TextView>(R.id.participants_count).apply {
            // Exactly one user picks the freelancer label; a null list, zero users or two or more
            // pick the beauty shop label.
            text = Garnetix.getStr(if (users?.size == 1) R.string.chat_with_freelancer else R.string.chat_with_beauty_shop)
        }

        requireView().findViewById<RelativeLayout>(R.id.user_info_container).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.exit).setOnClickListener(this)

        requireView().findViewById<TextView>(R.id.chat_name).apply {
            text = dialog?.dialogName
        }
        requireView().findViewById<MaterialSwitch>(R.id.favorites_switch).apply {
            setOnCheckedChangeListener(null)
            isChecked = dialog?.isFavorite ?: false
        }
        requireView().findViewById<MaterialSwitch>(R.id.notification_switch).apply {
            setOnCheckedChangeListener(null)
            isChecked = dialog?.isNotifyEnabled ?: false
        }

        // Order matters: the listeners are off while the switches take the dialog's state, also
        // when an updated dialog redraws the screen, so no assignment above counts as a user
        // toggle and sends a request.
        requireView().findViewById<MaterialSwitch>(R.id.favorites_switch).setOnCheckedChangeListener(this)
        requireView().findViewById<MaterialSwitch>(R.id.notification_switch).setOnCheckedChangeListener(this)
    }

    /**
     * The two checks are independent and isChecked is not used: each request sends only the dialog
     * id, and the resulting state is read from the response.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (buttonView.id == net.garnetix.promnem.R.id.favorites_switch) changeFavoriteClick(dialog)
        if (buttonView.id == net.garnetix.promnem.R.id.notification_switch) changeNotificationState()
    }

    /**
     * The parameter hides the field, but onCheckedChanged passes that same field, so setting
     * isFavorite below updates the fragment's dialog.
     */
    private fun changeFavoriteClick(dialog: Dialog?) {
        viewModel.executeQuery(
            viewModel.repository.apiFavorite(dialog?.id ?: 0),
            { item ->
                if (item.isError) {
                    viewModel.onError(item.error)
                    // On failure the screen is redrawn from the unchanged dialog, which returns
                    // the switch to its stored state; view?.let skips this once the view is gone.
                    view?.let { setupView() }
                    return@executeQuery
                }

                val isFavorite = item.data.favorite
                // Storing the server's value keeps later setupView calls from reverting the
                // switch.
                dialog?.isFavorite = isFavorite
                val intent = Intent()
                // The cast selects the Serializable overload of putExtra, which accepts the
                // nullable id.
                intent.putExtra("dialog_id", dialog?.id as Serializable?)
                intent.putExtra("favorite", isFavorite)

                // The same result, with request code 222, goes to the ChatFragment target, to any
                // DialogSettingsFragment target, and to the dialogs list.
                sendResultToTarget(ChatFragment::class.java, DialogsFragment.FAV_CODE, Activity.RESULT_OK, intent)
                sendResultToTarget(DialogSettingsFragment::class.java, DialogsFragment.FAV_CODE, Activity.RESULT_OK, intent)
                sendResultToTarget(DialogsFragment::class.java, DialogsFragment.FAV_CODE, Activity.RESULT_OK, intent)
            },
            { throwable ->
                viewModel.onError(throwable)
                view?.let { setupView() }
            }
        )
    }

    private fun changeNotificationState() {
        viewModel.executeQuery(
            viewModel.repository.apiSetupDialogNotification(dialog?.id ?: 0),
            { item ->
                if (item.isError) {
                    viewModel.onError(item.error)
                    view?.let { setupView() }
                    return@executeQuery
                }

                // The switch and the stored dialog both take the server's value instead of the
                // local toggle.
                requireView().findViewById<MaterialSwitch>(R.id.notification_switch)?.isChecked = item.data.isNotify
                dialog?.isNotifyEnabled = item.data.isNotify

                val intent = Intent()
                intent.putExtra("notification", item.data.isNotify)

                // This result goes straight to the parent's onActivityResult rather than through
                // sendResultToTarget.
                parent.onActivityResult(3212313, Activity.RESULT_OK, intent)
            },
            { throwable ->
                viewModel.onError(throwable)
                view?.let { setupView() }
            }
        )
    }

    /**
     * The parameter hides the fragment's own view property; only the clicked view's id is
     * compared.
     */
    override fun onClick(view: View) {
        if (view.id == net.garnetix.promnem.R.id.user_info_container) {
            val bundle = Bundle()
            bundle.putInt("bsID", companyID)
            bundle.putString("title", companyName)
            // A null company name is passed on as an empty string.
            parent.replaceFragment(CompanyWrapper.newInstance(companyID, companyName ?: ""))
        }

        if (view.id == net.garnetix.promnem.R.id.exit) {
            val dialog = DeleteDialog()
            dialog.setHeader(Garnetix.getStr(R.string.attention))
            dialog.setMessage(Garnetix.getStr(R.string.sure_exit_dialog))

            // The user's answer is handled in this fragment's onActivityResult under
            // DeleteDialog.DELETE_CODE.
            dialog.show(childFragmentManager, "DeleteDialog")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == DeleteDialog.DELETE_CODE) {
            // The progress dialog covers the exit request until the success branch hides it.
            showProgressDialog()
            viewModel.executeQuery(
                viewModel.repository.apiExitDialog(dialog?.id ?: 0, companyID),
                { item ->
                    if (item.isError) {
                        viewModel.onError(item.error)
                        return@executeQuery
                    }

                    hideProgressDialog()

                    val intent = Intent()
                    intent.putExtra("mode", DialogsFragment.EXIT_DIALOG)
                    intent.putExtra("dialog_id", dialog?.id ?: 0)
                    
                    // Siblings and the dialogs list learn that this dialog was left, with mode 56
                    // under request code 999, before the back stack is popped.
                    parent.sendResultToChilds(999, Activity.RESULT_OK, intent)
                    sendResultToTarget(DialogsFragment::class.java, 999, Activity.RESULT_OK, intent)
                    // Popping the grandparent's child back stack closes the screen that holds this
                    // fragment's parent, after the results have been sent.
                    parent.parentFragment?.childFragmentManager?.popBackStack()
                },
                { throwable ->
                    viewModel.onError(throwable)
                }
            )
        }
        // This check is separate from the exit branch; any other request code is ignored.
        if (requestCode == DialogsFragment.UPDATE_DIALOG) onUpdateDialog(data)
    }

    private fun onUpdateDialog(data: Intent?) {
        // The dialog is replaced by the one in the Intent, or by null if the Intent or the extra
        // is missing.
        dialog = data?.getParcelable("dialog", Dialog::class.java)
        // Writing the update back into the arguments means a recreated fragment reads the new
        // dialog in onViewCreated.
        arguments?.putParcelable("dialog", dialog)
        setupView()
    }

    companion object {
        /**
         * The bundle keys match the ones onViewCreated reads; users is non-null here, but the
         * fragment still treats it as nullable when reading it.
         */
        fun newInstance(
            dialog: Dialog?,
            users: ArrayList<ChatUser>,
            companyName: String?,
            companyID: Int
        ): DialogSettingsFragment {
            val fragment = DialogSettingsFragment()
            val bundle = Bundle()
            bundle.putParcelable("dialog", dialog)
            bundle.putParcelableArrayList("users", users)
            bundle.putString("title", companyName)
            bundle.putInt("bsID", companyID)
            fragment.arguments = bundle
            return fragment
        }
    }
}
