/*
 * Checks the Chats tab against the server's dialogs: row order and unread badges, that a row opens
 * the chat of its dialog, and that the sound for a new message is released after it plays. Each
 * test signs in before opening the tab.
 */
package ru.garnetix.chats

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
import ru.garnetix.fragment.chat.DialogsFragment

/** The Chats tab lists the server's dialogs, favourites first, with unread badges. */
@RunWith(RobolectricTestRunner::class)
class DialogsTest {

    @get:Rule
    val rule = ServerRule()

    @Test
    fun chatsTabShowsDialogsFavouritesFirstWithBadges() {
        rule.signIn()
        val activity = openChatsTab()
        val list = activity.findViewById<RecyclerView>(R.id.rvDialogs)
        assertEquals(listOf("Silk Nails", "Garnet Beauty", "Barber Nord"), list.texts(R.id.tvName))
        // filterIndexed keeps the first two badge texts; Garnet Beauty's 2 matches the two unread
        // messages that ChatTest sees read when the chat opens.
        assertEquals(listOf("1", "2"), list.texts(R.id.tvBadge).filterIndexed { i, _ -> i < 2 })
        assertTrue("GET /api/dialog/list/" in rule.server.log)
    }

    @Test
    fun rowOpensTheChat() {
        rule.signIn()
        val activity = openChatsTab()
        val list = activity.findViewById<RecyclerView>(R.id.rvDialogs)
        list.texts(R.id.tvName)
        list.getChildAt(1).performClick()
        idle()
        // The chat fragment sits two child managers below the activity's fragments, and single()
        // fails if it is absent or found twice.
        val chat = activity.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .flatMap { it.childFragmentManager.fragments }.filterIsInstance<ChatFragment>().single()
        // Row 1 is Garnet Beauty, whose dialog id is 1.
        assertEquals(1, chat.requireArguments().getInt("dialog_id"))
    }

    @Test
    fun newMessageSoundIsReleasedOnceItEnds() {
        rule.signIn()
        val players = ArrayList<org.robolectric.shadows.ShadowMediaPlayer>()
        // Every MediaPlayer created from here on is recorded through its shadow.
        org.robolectric.shadows.ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        val activity = openChatsTab()
        // Delivers result code 888 with message 35 of dialog 1, after which the test expects a
        // sound to play.
        @Suppress("DEPRECATION")
        activity.fragment<DialogsFragment>().onActivityResult(888, android.app.Activity.RESULT_OK,
            android.content.Intent().putExtra("message", 35).putExtra("dialog_id", 1))
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
        // Exactly one player is expected, and it must be in END, the state after release, once
        // three seconds have let the sound finish.
        assertEquals(listOf(org.robolectric.shadows.ShadowMediaPlayer.State.END), players.map { it.state })
    }
}
