/*
 * Starts chats through startChat, which drives CreateDialogUtil and returns the arguments the chat
 * opened with. Both cases are checked. Company 1 already has dialog 1, so the chat opens it with
 * its 30 newest messages. Company 4 has none, so the chat opens with dialog id 0 and the first
 * sent message makes the server create the dialog.
 */
package ru.garnetix.chats

import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.garnetix.R
import ru.garnetix.ServerRule
import ru.garnetix.fragment.chat.ChatFragment
import ru.garnetix.migration.entity.Company

/**
 * Starting a chat with a company (what the company page, sheet and cluster list do): an
 * existing dialog opens with its messages; with no dialog yet, the first message creates it.
 */
@RunWith(RobolectricTestRunner::class)
class StartChatTest {

    @get:Rule
    val rule = ServerRule()

    @Test
    fun existingDialogOpensWithItsMessages() {
        rule.signIn()
        val activity = openChatsTab()
        val bundle = startChat(activity, Company(1, "Garnet Beauty"))
        assertEquals(1, bundle.getInt("dialog_id"))
        assertEquals(30, activity.findViewById<RecyclerView>(R.id.rvMessageList).adapter!!.itemCount)
    }

    @Test
    fun firstMessageCreatesTheDialog() {
        rule.signIn()
        val activity = openChatsTab()
        val bundle = startChat(activity, Company(4, "Lotus Spa"))
        // An id of 0 means there is no dialog yet; the send below must create one.
        assertEquals(0, bundle.getInt("dialog_id"))
        activity.findViewById<EditText>(R.id.message_text).setText("Hello!")
        activity.findViewById<android.view.View>(R.id.sendButton).performClick()
        idle()
        val created = rule.server.objects("dialogs").single { it.get("companyId").asInt == 4 }
        assertEquals("Hello!", rule.server.objects("messages").last().get("text").asString)
        // After the send, the fragment's arguments carry the id of the dialog the server created
        // for company 4.
        assertEquals(created.get("id").asInt, activity.fragment<ChatFragment>().requireArguments().getInt("dialog_id"))
        assertTrue(activity.findViewById<RecyclerView>(R.id.rvMessageList).texts(R.id.tvMessage).contains("Hello!"))
    }
}
