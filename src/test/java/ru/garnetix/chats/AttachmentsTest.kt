/*
 * Exercises chat attachments for the signed-in user against the test server. One test walks the
 * image picker's result through upload, the pending attachment list, sending and opening the
 * album, and checks that the server kept the exact bytes. The other seeds an uploaded file and a
 * message naming it, taps the file and runs the DownloadService that the tap started. Both reach
 * the message list through openChatsTab and openDialogRow, and both read the newest row at the
 * last adapter position.
 */
package ru.garnetix.chats

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.garnetix.R
import ru.garnetix.ServerRule
import ru.garnetix.migration.data.Api
import ru.garnetix.migration.util.CropUtil
import ru.garnetix.fragment.AlbumFragment
import ru.garnetix.service.DownloadService

/** A picked image uploads, goes out with the next message, and a file opens through DownloadService. */
@RunWith(RobolectricTestRunner::class)
class AttachmentsTest {

    @get:Rule
    val rule = ServerRule()

    @Test
    fun pickedImageUploadsAndIsSentWithTheMessage() {
        rule.signIn()
        val activity = openChatsTab()
        openDialogRow(activity, 1)

        activity.findViewById<android.view.View>(R.id.attach_button).performClick()
        // The attach button starts the picker for a result; the shadow records that start so the
        // test can answer it.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        assertEquals(CropUtil.PICK_IMAGE, picker.requestCode)

        val image = File(activity.cacheDir, "photo.png")
        // A real 8 by 8 PNG is written so the upload carries decodable image bytes that can be
        // compared later.
        image.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Delivers RESULT_OK with the file's URI to the request matching picker.intent, as the
        // system picker would.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        idle()
        assertTrue("POST /files/upload" in rule.server.log)
        assertEquals(1, activity.findViewById<RecyclerView>(R.id.rvAttachments).adapter!!.itemCount)

        activity.findViewById<android.view.View>(R.id.sendButton).performClick()
        idle()
        val sent = rule.server.objects("messages").last()
        assertEquals(listOf(1), sent.getAsJsonArray("files").map { it.asInt })
        // Fetched with a separate OkHttpClient, files/1.png returns what the server stored for id
        // 1.
        val served = OkHttpClient().newCall(Request.Builder().url(Api.main + "files/1.png").build()).execute().body!!.bytes()
        assertArrayEquals(image.readBytes(), served)

        // The sent image opens in the album.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        val list = activity.findViewById<RecyclerView>(R.id.rvMessageList)
        list.texts(R.id.tvMessage)
        // The last adapter position holds the newest row, here the message just sent. Its
        // llAttachments holds one view per file.
        val files = list.findViewHolderForAdapterPosition(list.adapter!!.itemCount - 1)!!.itemView.findViewById<ViewGroup>(R.id.llAttachments)
        files.getChildAt(0).performClick()
        idle()
        assertTrue(activity.allFragments().any { it is AlbumFragment })
    }

    @Test
    fun fileOpensThroughDownloadService() {
        rule.signIn()
        val file = File.createTempFile("doc", ".txt").apply { writeText("price list") }
        val upload = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
            .addFormDataPart("file", "doc.txt", file.asRequestBody(null)).build()
        // The upload comes before the seeded message, whose files array refers to the stored file
        // as 1.
        OkHttpClient().newCall(Request.Builder().url(Api.main + "files/upload").post(upload).build()).execute().close()
        rule.server.list("messages").add(com.google.gson.JsonParser.parseString(
            """{"id": 99, "dialogId": 1, "userId": 1001, "text": "Our prices", "added": 1765902200000, "files": [1], "fileNames": ["doc.txt"], "readBy": [1001]}"""))
        val activity = openChatsTab()
        openDialogRow(activity, 1)

        val list = activity.findViewById<RecyclerView>(R.id.rvMessageList)
        list.texts(R.id.tvMessage)
        val files = list.findViewHolderForAdapterPosition(list.adapter!!.itemCount - 1)!!.itemView.findViewById<ViewGroup>(R.id.llAttachments)
        files.getChildAt(0).performClick()
        // Tapping the file starts DownloadService, and the shadow records the intent it was
        // started with.
        val started = shadowOf(activity).nextStartedService
        assertEquals(DownloadService::class.java.name, started.component!!.className)

        // buildService runs create and onStartCommand with that recorded intent, as the system
        // would for the start above.
        val service = org.robolectric.Robolectric.buildService(DownloadService::class.java, started).create().startCommand(0, 1).get()
        val saved = File(service.filesDir, "downloads/1.txt")
        // Polls every 100 ms up to 50 times, about 5 s, so a download that completes
        // asynchronously has time to write the file before the final check.
        for (i in 0 until 50) { if (saved.exists() && saved.readText() == "price list") break; Thread.sleep(100) }
        assertEquals("price list", saved.readText())
    }
}
