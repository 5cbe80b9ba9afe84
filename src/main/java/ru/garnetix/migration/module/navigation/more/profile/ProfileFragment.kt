/*
 * Renders the profile screen through data binding against ProfileViewModel and carries out its
 * ProfileView requests. These are dialogs for the start of the week, the user's name and phone,
 * and account deletion, plus opening the privacy policy and picking an avatar. The picked image
 * returns in onActivityResult, where it is copied to the cache and handed to FileLoader for
 * upload. Account deletion runs its request through the view model's executeQuery. On success it
 * logs out and starts the login screen in place of this activity.
 */
package ru.garnetix.migration.module.navigation.more.profile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import java.io.File
import ru.garnetix.R
import ru.garnetix.activity.LoginActivity
import ru.garnetix.databinding.FragmentProfileBinding
import ru.garnetix.migration.data.Api
import ru.garnetix.migration.data.network.FileLoader
import ru.garnetix.migration.common.core.BaseAppFragment
import ru.garnetix.preferences.Preferences
import ru.garnetix.util.GoogleTabsUtils

/**
 * The user's profile: avatar (picked and uploaded), name and phone, start of the week, the privacy
 * policy and account deletion.
 */
class ProfileFragment : BaseAppFragment(), ProfileView {

    override val viewModel: ProfileViewModel by lazy { ViewModelProvider(this)[ProfileViewModel::class.java] }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentProfileBinding.inflate(inflater, container, false)
        binding.viewModel = viewModel
        // The view lifecycle owner makes bound LiveData stop when the view is destroyed.
        binding.lifecycleOwner = viewLifecycleOwner
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        context.showToolbar()
        context.setCurrentTitle(R.string.profile_title)
    }

    /** Sign-in is by phone or a social account: there is no password to change. */
    override fun showPasswordDialog() {}

    /**
     * The URL joins Api.main, the stored app language and the policy path, so the page opens in
     * the chosen language.
     */
    override fun openPolicy() =
        GoogleTabsUtils.openGoogleTabs(activity, Api.main + Preferences.getInstance().appLang + "/link/privacypolicy")

    override fun openWeekStartSettings() {
        // Stored values, paired by index with the names below.
        val days = listOf(0, 1, 2)
        val names = arrayOf(
            getString(R.string.start_day_of_week_region),
            getString(R.string.start_day_of_week_monday),
            getString(R.string.start_day_of_week_sunday)
        )
        // A stored value other than 0, 1 or 2 gives index -1, which coerceAtLeast turns into 0, so
        // the first row is checked. A choice stores days[which], then calls init on the view model
        // again.
        AlertDialog.Builder(context)
            .setTitle(R.string.profile_start_of_week)
            .setSingleChoiceItems(names, days.indexOf(Preferences.getInstance().currentStartDayOfWeek).coerceAtLeast(0)) { dialog, which ->
                Preferences.getInstance().currentStartDayOfWeek = days[which]
                dialog.dismiss()
                viewModel.init()
            }
            .show()
    }

    /** Picks an image for the avatar; the result is uploaded in onActivityResult. */
    override fun showLogo() {
        // The request code lets onActivityResult tell this result apart from others.
        @Suppress("DEPRECATION")
        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_IMAGE)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Any other request, a cancel, or a result without a URI returns here. For example,
        // RESULT_CANCELED uploads nothing.
        if (requestCode != REQUEST_IMAGE || resultCode != Activity.RESULT_OK || uri == null) return
        // The picked image is copied into the cache, as FileLoader reads files by path.
        val file = File(context.cacheDir, "avatar_${System.currentTimeMillis()}")
        // The timestamp gives each pick its own cache file, and use closes both streams even when
        // the copy fails.
        context.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
        // Uploads to Api.file, with the view model passed for both of FileLoader's trailing
        // parameters.
        FileLoader(file.path, viewModel, viewModel).upload(Api.file)
    }

    override fun showDeleteDialog() {
        // Cancel has no handler and only closes the dialog. Only the positive button deletes the
        // account.
        AlertDialog.Builder(context)
            .setMessage(R.string.profile_delete_question)
            .setNegativeButton(R.string.profile_cancel, null)
            .setPositiveButton(R.string.profile_delete) { _, _ -> deleteAccount() }
            .show()
    }

    private fun deleteAccount() {
        showProgressDialog()
        viewModel.executeQuery(viewModel.repository.apiDeleteAccount(), { response ->
            hideProgressDialog()
            // An error response shows its message, and the user stays signed in.
            if (response.isError) {
                showMessage(response.error.message)
                return@executeQuery
            }
            // Logs out first, then starts the login screen and finishes this activity, so back
            // does not return to this activity.
            viewModel.root.logout()
            startActivity(Intent(context, LoginActivity::class.java))
            context.finish()
        }, { viewModel.onError(it) })
    }

    override fun showUserDialog() {
        // Reads the stored user at click time, not the data bound to the screen.
        val user = Preferences.getInstance().user
        AlertDialog.Builder(context)
            .setTitle(user.name)
            .setMessage(user.phone)
            .setPositiveButton(R.string.ok, null)
            .show()
    }

    companion object {
        /**
         * onActivityResult accepts only results that carry this code.
         */
        private const val REQUEST_IMAGE = 3011

        @JvmStatic
        fun newInstance(): ProfileFragment = ProfileFragment().apply { arguments = Bundle() }
    }
}
