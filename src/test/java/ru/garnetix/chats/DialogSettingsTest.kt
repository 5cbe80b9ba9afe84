/*
 * Opens the settings of dialog 1 from the chat toolbar and checks that each switch tap writes to
 * the server's dialog object. It also checks that leaving, from settings or from the chat toolbar,
 * removes the dialog from the Chats list, and that a dialog update delivered through
 * onActivityResult only redraws the switches. Server state is read back through ids, while names
 * lays out the dialogs list to read its rows. Confirmations are injected through onActivityResult
 * with the screen's request code and RESULT_OK.
 */
package ru.garnetix.chats

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.materialswitch.MaterialSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.garnetix.R
import ru.garnetix.ServerRule
import ru.garnetix.dialog.DeleteDialog
import ru.garnetix.fragment.chat.ChatFragment
import ru.garnetix.fragment.chat.DialogSettingsFragment
import ru.garnetix.fragment.chat.DialogsFragment

/** The chat's settings toggle favourite and notifications on the server; leaving (there or from the chat) drops the dialog. */
@RunWith(RobolectricTestRunner::class)
class DialogSettingsTest {

    @get:Rule
    val rule = ServerRule()

    /**
     * Reads the user ids the server stored under key for dialog; for example, ids("favorite")
     * gives [1] once user 1 has marked dialog 1.
     */
    private fun ids(key: String, dialog: Int = 1) = rule.server.find("dialogs", dialog)!!.getAsJsonArray(key).map { it.asInt }

    private fun names(activity: android.app.Activity) = activity.findViewById<RecyclerView>(R.id.rvDialogs).texts(R.id.tvName)

    @Test
    fun settingsToggleFavouriteAndNotificationsAndLeave() {
        rule.signIn()
        val activity = openChatsTab()
        openDialogRow(activity, 1)
        activity.findViewById<android.view.View>(R.id.chat_toolbar).performClick()
        idle()
        val settings = activity.fragment<DialogSettingsFragment>()
        assertEquals("Garnet Beauty", activity.findViewById<android.widget.TextView>(R.id.chat_name).text.toString())

        // Each switch tap sends one change: the favourite switch adds user 1 to favorite, and
        // turning notifications off adds user 1 to muted.
        activity.findViewById<MaterialSwitch>(R.id.favorites_switch).performClick()
        idle()
        assertEquals(listOf(1), ids("favorite"))
        activity.findViewById<MaterialSwitch>(R.id.notification_switch).performClick()
        idle()
        assertEquals(listOf(1), ids("muted"))
        // Muted means notifications are off, so the switch reads unchecked.
        assertEquals(false, activity.findViewById<MaterialSwitch>(R.id.notification_switch).isChecked)

        // Leaving asks first; the confirmation (777) leaves on the server and closes the chat.
        activity.findViewById<android.view.View>(R.id.exit).performClick()
        idle()
        assertTrue(settings.childFragmentManager.findFragmentByTag("DeleteDialog") != null)
        @Suppress("DEPRECATION")
        settings.onActivityResult(DeleteDialog.DELETE_CODE, Activity.RESULT_OK, null)
        idle()
        // After leaving, user 1 is in left, the settings screen is gone, and the list shows
        // without Garnet Beauty.
        assertEquals(listOf(1), ids("left"))
        assertTrue(activity.allFragments().none { it is DialogSettingsFragment })
        assertTrue(activity.fragment<DialogsFragment>().isVisible)
        assertEquals(listOf("Silk Nails", "Barber Nord"), names(activity))

        // Leaving from the chat's toolbar (its own confirmation code) also returns to the list without it.
        openDialogRow(activity, 1)
        // With Garnet Beauty gone, row 1 is now Barber Nord, dialog 3. Its leave button answers
        // with ChatFragment.EXIT_DIALOG rather than DELETE_CODE.
        activity.findViewById<android.view.View>(R.id.exit_dialog).performClick()
        idle()
        @Suppress("DEPRECATION")
        activity.fragment<ChatFragment>().onActivityResult(ChatFragment.EXIT_DIALOG, Activity.RESULT_OK, null)
        idle()
        assertEquals(listOf(1), ids("left", 3))
        assertEquals(listOf("Silk Nails"), names(activity))
    }

    @Test
    fun updatedDialogRedrawsTheSwitchesWithoutToggling() {
        rule.signIn()
        val activity = openChatsTab()
        openDialogRow(activity, 1)
        activity.findViewById<android.view.View>(R.id.chat_toolbar).performClick()
        idle()
        // The update marks the dialog as favourite and muted, which differs from the server's
        // state.
        val updated = ru.garnetix.migration.entity.Dialog(id = 1, dialogName = "Garnet Beauty", isFavorite = true, isNotifyEnabled = false)
        @Suppress("DEPRECATION")
        activity.fragment<DialogSettingsFragment>().onActivityResult(DialogsFragment.UPDATE_DIALOG, Activity.RESULT_OK, android.content.Intent().putExtra("dialog", updated))
        idle()
        // The favourite switch follows the update, yet neither server list changes, so redrawing
        // must not fire the switches' listeners.
        assertTrue(activity.findViewById<MaterialSwitch>(R.id.favorites_switch).isChecked)
        assertEquals(emptyList<Int>(), ids("favorite"))
        assertEquals(emptyList<Int>(), ids("muted"))
    }
}
