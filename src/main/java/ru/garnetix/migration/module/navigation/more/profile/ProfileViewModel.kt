/*
 * Backs the profile screen. Two LiveData fields are seeded from Preferences: the user, and a
 * localized label for the stored start-of-week setting. init posts both again, and every click
 * handler forwards straight to the view. onFilesLoaded sends the first uploaded image's id as the
 * user's new icon. On success it posts the returned user and writes it to Preferences. On failure
 * it shows a toast or calls onError.
 */
package ru.garnetix.migration.module.navigation.more.profile

import androidx.lifecycle.MutableLiveData

import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.migration.common.core.BaseViewModel
import ru.garnetix.migration.entity.ServerImage
import ru.garnetix.migration.entity.User
import ru.garnetix.migration.entity.retrofit.request.SaveUserRequest
import ru.garnetix.migration.entity.retrofit.response.UserResponse
import ru.garnetix.preferences.Preferences

class ProfileViewModel : BaseViewModel<ProfileView>(), ProfileViewModelInterface {

    /**
     * Given a value at construction so an observer has one before init runs; init posts the same
     * source again.
     */
    val providerUser: MutableLiveData<User?> = MutableLiveData(Preferences.getInstance().user)

    // Stored setting: 1 = Monday, 2 = Sunday, anything else = region default
    val providerStartOfWeek: MutableLiveData<String> = MutableLiveData(
        Garnetix.getStr(
            when (Preferences.getInstance().currentStartDayOfWeek) {
                1 -> R.string.start_day_of_week_monday
                2 -> R.string.start_day_of_week_sunday
                else -> R.string.start_day_of_week_region
            }
        )
    )

    override fun init() {
        providerUser.postValue(Preferences.getInstance().user)
        // Read again on each init, so a value stored in Preferences after construction is shown,
        // e.g. a stored 2 now posts the Sunday label.
        providerStartOfWeek.postValue(
            Garnetix.getStr(
                when (Preferences.getInstance().currentStartDayOfWeek) {
                    1 -> R.string.start_day_of_week_monday
                    2 -> R.string.start_day_of_week_sunday
                    else -> R.string.start_day_of_week_region
                }
            )
        )
    }

    override fun changePassword() = view.showPasswordDialog()

    override fun onPolicyClicked() = view.openPolicy()

    override fun onStartOfWeekClicked() = view.openWeekStartSettings()

    override fun onLogoClicked() = view.showLogo()

    override fun onDeleteAccountClicked() = view.showDeleteDialog()

    override fun onProfileClicked() = view.showUserDialog()

    /**
     * Only the first image is used, and an empty list sends no request; its id goes into the
     * request as text.
     */
    override fun onFilesLoaded(images: ArrayList<ServerImage>) {
        if (images.isNotEmpty()) {
            executeQuery(
                repository.apiUserSave(SaveUserRequest.createIconChange(images[0].id.toString())),
                { response: UserResponse ->
                    when {
                        // An error response only shows a toast, and neither providerUser nor
                        // Preferences changes.
                        response.isError -> Garnetix.showToast(response.error.message)
                        else -> {
                            providerUser.postValue(response.data)
                            // Storing the response keeps Preferences in step with providerUser, so
                            // the next ProfileViewModel starts from the new icon.
                            Preferences.getInstance().setUserResponse(response)
                        }
                    }
                },
                { onError(it) }
            )
        }
    }

}
