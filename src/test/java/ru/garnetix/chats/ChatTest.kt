/*
 * Drives the chat of dialog 1 through Robolectric against the rule's server. The tests cover the
 * first page and its read receipt, paging older messages after one failed page, sending and
 * deleting, and retrying failed sends. Each test signs in before the activity is built, then acts
 * on views and checks both the message list's adapter count and the server's stored objects or
 * request log. Confirmations go to the fragment's onActivityResult directly instead of through
 * dialog buttons. The main looper is idled after each action so queued replies reach the screen.
 */
package ru.garnetix.chats

import android.app.Activity
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration
import ru.garnetix.R
import ru.garnetix.ServerRule
import ru.garnetix.activity.GarnetixActivity
import ru.garnetix.dialog.DeleteDialog
import ru.garnetix.fragment.chat.ChatFragment
import ru.garnetix.migration.entity.Company
import ru.garnetix.preferences.Preferences

/** A chat loads, pages older messages, sends, reads, deletes and retries. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {

    @get:Rule
    val rule = ServerRule()

    /**
     * Row 1 is the second row of the dialogs list, Garnet Beauty, whose dialog id is 1; the
     * assertions on dialogId 1 rely on that.
     */
    private fun openGarnetChat(): GarnetixActivity {
        rule.signIn()
        val activity = openChatsTab()
        openDialogRow(activity, 1)
        return activity
    }

    private fun messages(activity: GarnetixActivity) = activity.findViewById<RecyclerView>(R.id.rvMessageList)

    @Test
    fun chatShowsNewestPageThenOlderOnesAndMarksRead() {
        val activity = openGarnetChat()
        val list = messages(activity)
        // The first load shows the newest 30 messages and ends with message 35.
        assertEquals(30, list.adapter!!.itemCount)
        // The two unread messages at the bottom were visible and are read on the server.
        assertTrue("POST /api/dialog/read/" in rule.server.log)
        // User 1 is the signed-in user, and message 35 must list that id in readBy once the read
        // request has gone out.
        assertTrue(rule.server.find("messages", 35)!!.getAsJsonArray("readBy").any { it.asInt == 1 })
        assertTrue(list.texts(R.id.tvMessage).last().endsWith("message 35"))
        // An older page that fails once is asked for again on the next scroll.
        val token = Preferences.getInstance().token
        // While the token is replaced, the older-page request is expected to fail, so the count
        // stays at 30. Restoring the token before the second scroll shows that the failed page is
        // requested again rather than dropped.
        Preferences.getInstance().token = "refused"
        // Scrolling 20000 pixels up reaches the top of the list, which starts the older-page load;
        // three seconds of idling let the scroll and the reply finish.
        list.smoothScrollBy(0, -20000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(30, list.adapter!!.itemCount)
        Preferences.getInstance().token = token
        list.smoothScrollBy(0, -20000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // 30 + 5: the second page brings the five oldest messages, so the first row becomes
        // message 1.
        assertEquals(35, list.adapter!!.itemCount)
        assertTrue("GET /api/dialog/messages/" in rule.server.log)
        assertTrue(list.texts(R.id.tvMessage).first().endsWith("message 1"))
    }

    @Test
    fun sendStoresTheMessageAndOwnMessageCanBeDeleted() {
        val activity = openGarnetChat()
        activity.findViewById<EditText>(R.id.message_text).setText("Is Friday free?")
        activity.findViewById<android.view.View>(R.id.sendButton).performClick()
        idle()
        // The last stored message must be the one just sent, carrying the chat's dialog id 1.
        val stored = rule.server.objects("messages").last()
        assertEquals("Is Friday free?", stored.get("text").asString)
        assertEquals(1, stored.get("dialogId").asInt)
        val list = messages(activity)
        // The count is one more than the 30 loaded, because the sent message is appended at
        // position 30.
        assertEquals(31, list.adapter!!.itemCount)

        // The own message's menu offers delete; the confirmation (777) removes it on the server.
        val chat = activity.fragment<ChatFragment>()
        // Laying the list out creates the view holders; without it,
        // findViewHolderForAdapterPosition returns null.
        list.texts(R.id.tvMessage)
        list.findViewHolderForAdapterPosition(30)!!.itemView.findViewById<android.view.View>(R.id.message_bubble).performClick()
        clickPopupItem(0)
        assertNotNull(chat.childFragmentManager.findFragmentByTag("DeleteDialog"))
        @Suppress("DEPRECATION")
        chat.onActivityResult(DeleteDialog.DELETE_CODE, Activity.RESULT_OK, null)
        idle()
        // After confirming, the text is gone from the server and the list is back to the original
        // 30 rows.
        assertFalse(rule.server.objects("messages").any { it.get("text").asString == "Is Friday free?" })
        assertEquals(30, list.adapter!!.itemCount)
    }

    @Test
    fun firstMessagesOfAnEmptyDialogKeepTheirRows() {
        rule.signIn()
        // Dialog 50 has company 4 and user 1 as its only member and no stored messages, so the
        // chat starts from an empty list.
        rule.server.list("dialogs").add(com.google.gson.JsonParser.parseString(
            """{"id": 50, "companyId": 4, "name": "Lotus Spa", "updated": 0, "users": [1], "staff": []}"""))
        val activity = openChatsTab()
        startChat(activity, Company(4, "Lotus Spa"))
        for (text in listOf("One", "Two")) {
            activity.findViewById<EditText>(R.id.message_text).setText(text)
            activity.findViewById<android.view.View>(R.id.sendButton).performClick()
            idle()
        }
        // Deleting the second row deletes "Two".
        val list = messages(activity)
        list.texts(R.id.tvMessage)
        // Position 1 is the second sent message; deleting it must remove "Two" and keep "One",
        // which shows that each new message kept its own row.
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<android.view.View>(R.id.message_bubble).performClick()
        clickPopupItem(0)
        @Suppress("DEPRECATION")
        activity.fragment<ChatFragment>().onActivityResult(DeleteDialog.DELETE_CODE, Activity.RESULT_OK, null)
        idle()
        assertEquals(listOf("One"), rule.server.objects("messages").filter { it.get("dialogId").asInt == 50 }.map { it.get("text").asString })
    }

    @Test
    fun failedMessageIsRetried() {
        val activity = openGarnetChat()
        // The dialog is gone on the server for a moment, so sending fails and the message is marked.
        val dialog = rule.server.find("dialogs", 1)!!
        // JsonObject.add replaces the member, so listing user 1 in left makes sends fail until the
        // empty array below replaces it.
        dialog.add("left", com.google.gson.JsonArray().apply { add(1) })
        activity.findViewById<EditText>(R.id.message_text).setText("Still there?")
        activity.findViewById<android.view.View>(R.id.sendButton).performClick()
        idle()
        assertNotNull(activity.fragment<ChatFragment>().childFragmentManager.findFragmentByTag("ErrorDialog"))
        assertTrue(rule.server.objects("messages").none { it.get("text").asString == "Still there?" })

        dialog.add("left", com.google.gson.JsonArray())
        val list = messages(activity)
        list.texts(R.id.tvMessage)
        // The failed message stays at position 30, after the 30 loaded ones; item 0 of its popup
        // resends it.
        list.findViewHolderForAdapterPosition(30)!!.itemView.findViewById<android.view.View>(R.id.message_bubble).performClick()
        clickPopupItem(0)
        assertEquals("Still there?", rule.server.objects("messages").last().get("text").asString)

        // A first message to a company fails while the session is refused; retry creates the dialog.
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        idle()
        // Company 4 has no dialog here, so the chat opens with dialog id 0 and the first send must
        // create the dialog.
        startChat(activity, Company(4, "Lotus Spa"))
        val token = Preferences.getInstance().token
        Preferences.getInstance().token = "refused"
        activity.findViewById<EditText>(R.id.message_text).setText("Hello!")
        activity.findViewById<android.view.View>(R.id.sendButton).performClick()
        idle()
        Preferences.getInstance().token = token
        messages(activity).texts(R.id.tvMessage)
        messages(activity).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.message_bubble).performClick()
        clickPopupItem(0)
        // Exactly one dialog for company 4 must exist after the retry, and the resent message
        // belongs to it.
        val created = rule.server.objects("dialogs").single { it.get("companyId").asInt == 4 }
        assertEquals(created.get("id").asInt, rule.server.objects("messages").last().get("dialogId").asInt)
    }
}
