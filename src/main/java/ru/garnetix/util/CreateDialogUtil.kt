/*
 * Opens a personal chat between the current user, taken from Preferences, and one company.
 * createDialog runs apiLoadDialog through the view model. A successful answer, or a
 * DIALOG_NOT_FOUND error with a locally built dialog, becomes a Bundle given to the listener, and
 * other errors go to viewModel.onError. The opening flag drops repeat calls until one of these
 * paths clears it.
 */
package ru.garnetix.util

import android.os.Bundle

import java.util.ArrayList

import ru.garnetix.listener.DialogCreateListener
import ru.garnetix.migration.common.core.BaseView
import ru.garnetix.migration.common.core.BaseViewModel
import ru.garnetix.migration.common.core.error.ApiError
import ru.garnetix.migration.entity.ChatUser
import ru.garnetix.migration.entity.Company
import ru.garnetix.migration.entity.Dialog
import ru.garnetix.migration.entity.Message
import ru.garnetix.migration.entity.retrofit.request.DialogRequest
import ru.garnetix.migration.entity.retrofit.response.DialogCreateResponse
import ru.garnetix.preferences.Preferences

class CreateDialogUtil(private val company: Company) {
    private var listener: DialogCreateListener? = null

    /**
     * Set in createDialog and cleared by openChat or proccessError, so taps made while a request
     * is running are ignored.
     */
    private var opening = false
    fun setDialogListener(callback: DialogCreateListener?) {
        listener = callback
    }

    fun createDialog(viewModel: BaseViewModel<out BaseView>) {
        if (opening) return
        opening = true
        createPersonal(
            ChatUser(Preferences.getInstance()), viewModel
        )
    }

    private fun createPersonal(user: ChatUser, viewModel: BaseViewModel<out BaseView>) {

        val request = DialogRequest(
            0,
            true,
            true,
            true,
            user.id, company.id
        )

        viewModel.executeQuery(viewModel.repository.apiLoadDialog(request),
            { res: DialogCreateResponse ->

                if (res.isError) {
                    // A response marked as an error follows the same path as a failed request; the
                    // failure branch turns the throwable into an ApiError first.
                    proccessError(res.error, user, viewModel)
                } else {
                    val dialog = res.data.dialog
                    val users: ArrayList<ChatUser> = res.data.usersList
                    // A missing message list becomes an empty list, so the bundle always holds
                    // one.
                    val messages = res.data.messages?.list ?: ArrayList()
                    openChat(dialog, users, messages)
                }

            },
            { throwable: Throwable ->
                val error = viewModel.getApiError(throwable)
                proccessError(error, user, viewModel)
            }
        )
    }

    private fun proccessError(
        error: ApiError,
        user: ChatUser,
        viewModel: BaseViewModel<out BaseView>
    ) {
        // DIALOG_NOT_FOUND is not shown as an error: a new dialog is built from the company name
        // and the user's online flag, with no messages and two users, both built from Preferences.
        if (error.code == "DIALOG_NOT_FOUND") {
            val users = arrayListOf(user)

            val dialog = Dialog(company.name, user.online)
            users.add(ChatUser(Preferences.getInstance()))

            openChat(dialog, users, ArrayList())
        } else {
            viewModel.onError(error)
        }
        // Cleared on both branches; on the not-found branch openChat has already cleared it.
        opening = false
    }

    private fun openChat(
        dialogInstance: Dialog,
        usersArray: ArrayList<ChatUser>,
        messages: ArrayList<Message>
    ) {

        // The keys and the fixed mode value are what the listener reads back from the bundle.
        val bundle = Bundle().apply {
            putInt("mode", 323)
            putInt("dialog_id", dialogInstance.id)
            putInt("bsID", company.id)
            putString("title", company.name)
            putParcelable("dialog", dialogInstance)
            putParcelableArrayList("users", usersArray)
            putParcelableArrayList("messages", messages)
        }
        // With no listener set, the bundle is dropped, but opening is still cleared so a later
        // call can run.
        if (listener != null) listener!!.onDialogCreated(bundle)

        opening = false

    }
}
