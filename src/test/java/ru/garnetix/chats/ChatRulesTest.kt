/*
 * Calls the repository's chat requests directly and blocks on each answer, so the paging rules are
 * checked without any screen. Dialog pages are requested with a timestamp taken from the last
 * dialog of the previous page. Older messages are requested by the lowest id already held.
 */
package ru.garnetix.chats

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.garnetix.ServerRule
import ru.garnetix.migration.data.RepositoryImpl
import ru.garnetix.migration.entity.retrofit.request.DialogRequest
import ru.garnetix.migration.entity.retrofit.request.DialogsRequest
import ru.garnetix.migration.entity.retrofit.request.MessagesRequest
import ru.garnetix.migration.entity.retrofit.response.DialogsResponse

/** The rules the chat rests on: dialogs paged by time with favourites once, messages newest first by 30, no dialog yet. */
@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {

    @get:Rule
    val rule = ServerRule()

    /**
     * A getter, so every use reads the repository instance current at that moment.
     */
    private val repository get() = RepositoryImpl.getInstance()

    private fun dialogs(timestamp: Long): DialogsResponse.Data =
        repository.apiLoadDialogs(DialogsRequest(timestamp, false), 3).blockingGet().data

    @Test
    fun dialogsPageByTimeAndFavouritesComeOnTheFirstPageOnly() {
        rule.signIn()
        val base = rule.server.find("dialogs", 3)!!.get("updated").asLong
        for (i in 1..25) rule.server.list("dialogs").add(com.google.gson.JsonParser.parseString(
            """{"id": ${100 + i}, "companyId": ${100 + i}, "name": "Salon $i", "updated": ${base - i * 1000L}, "users": [1], "staff": []}"""))
        val first = dialogs(0)
        assertEquals(listOf("Silk Nails"), first.favorites.map { it.dialogName })
        assertEquals(20, first.dialogs.size)
        // The last dialog's updated value, in milliseconds, is divided by 1000 to give the next
        // page's timestamp.
        val second = dialogs(first.dialogs.last().updated / 1000)
        assertEquals(0, second.favorites.size)
        // Twenty plus seven makes 27 dialogs across the two pages.
        assertEquals(7, second.dialogs.size)
    }

    @Test
    fun messagesComeNewestFirstThirtyAtATime() {
        rule.signIn()
        val dialog = repository.apiLoadDialog(DialogRequest(1, true, true, false, 0, 0)).blockingGet().data
        assertEquals(35, dialog.messages!!.total)
        // 35 messages with 30 in the first answer shows ids 35 down to 6 and leaves 5 older ones.
        assertEquals((35 downTo 6).toList(), dialog.messages!!.list.map { it.id })
        // Asking with 6 returns the messages below that id, which are the remaining five.
        val older = repository.apiLoadMessages(MessagesRequest(1, 6)).blockingGet().data.messages
        assertEquals((5 downTo 1).toList(), older.map { it.id })
    }

    @Test
    fun noDialogWithACompanyYetIsDialogNotFound() {
        rule.signIn()
        val answer = repository.apiLoadDialog(DialogRequest(0, true, true, true, 1, 4)).blockingGet()
        // The missing dialog comes back as an answer with isError set, not as a thrown error.
        assertEquals(true, answer.isError)
        assertEquals("DIALOG_NOT_FOUND", answer.error.code)
    }
}
