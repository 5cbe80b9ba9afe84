/*
 * Opens the More tab of the main screen as seeded user 1 and walks its rows: the name and
 * summaries, logout, balances and operations, bonus cards, discounts, the profile and avatar
 * upload, versions, language and help. The user is stored in Preferences before the activity is
 * built, so the screen starts signed in without a sign-in request. The helpers look up views
 * inside whatever fragment is on top of the More tab, so after each tap they read the new screen.
 */
package ru.garnetix.more

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import ru.garnetix.R
import ru.garnetix.ServerRule
import ru.garnetix.activity.GarnetixActivity
import ru.garnetix.fragment.CreateAppointmentDialog
import ru.garnetix.fragment.HelpFragment
import ru.garnetix.fragment.wrapper.WrapperFragment
import ru.garnetix.migration.data.Api
import ru.garnetix.migration.data.network.FileLoader
import ru.garnetix.migration.entity.ServerImage
import ru.garnetix.migration.entity.retrofit.response.UserResponse
import ru.garnetix.migration.module.navigation.more.discounts.DiscountsFragment
import ru.garnetix.migration.module.navigation.more.profile.ProfileFragment
import ru.garnetix.migration.module.navigation.more.operations.OperationsFragment
import ru.garnetix.migration.module.navigation.more.profile.versions.update.UpdateVersionDialog
import ru.garnetix.preferences.Preferences

/** The More tab, opened from the bottom bar of the main screen. */
@RunWith(RobolectricTestRunner::class)
class MoreTest {

    @get:Rule
    val rule = ServerRule()

    private lateinit var activity: GarnetixActivity

    @Before
    fun signInAndOpenMore() {
        // The seeded user is wrapped in a success response and parsed with the server's own Gson,
        // so the stored user has the shape the API returns.
        val user = rule.server.find("users", 1)!!
        Preferences.getInstance().userResponse =
            rule.server.gson.fromJson("{\"isError\":false,\"data\":$user}", UserResponse::class.java)
        activity = Robolectric.buildActivity(GarnetixActivity::class.java).setup().get()
        // Tapping nav_more switches tabs, and idling lets the tab's fragment commit before
        // screen() is called.
        activity.findViewById<View>(R.id.nav_more).performClick()
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun click(id: Int) {
        // Views are looked up in the top screen's view rather than the activity, so an id is found
        // only in the screen that is showing.
        screen().requireView().findViewById<View>(id).performClick()
        idle()
    }

    /** The screen on top of the More tab. */
    private fun screen(): Fragment =
        (activity.supportFragmentManager.primaryNavigationFragment as WrapperFragment).current!!

    private fun text(id: Int) = screen().requireView().findViewById<TextView>(id).text.toString()

    /**
     * Measuring and laying out with a 1080 by 1920 frame binds the rows, so holders exist for the
     * first positions.
     */
    private fun list(id: Int): RecyclerView = screen().requireView().findViewById<RecyclerView>(id).apply {
        measure(0, 0); layout(0, 0, 1080, 1920)
    }

    @Test
    fun moreShowsTheUserAndSummariesAndLogsOut() {
        assertEquals("Anna", text(R.id.tv_name))
        // The texts pin the exact format, including the decimal part and the currency code.
        assertEquals("1500.0 RUB", text(R.id.tv_balance))
        assertEquals("320.0 RUB", text(R.id.tv_bonuses))
        click(R.id.row_logout)
        assertTrue("GET /api/auth/logout/" in rule.server.log)
        assertFalse(Preferences.getInstance().isUserAuthenticated)
        // After logout the row_auth row becomes visible on the same screen.
        assertEquals(View.VISIBLE, screen().requireView().findViewById<View>(R.id.row_auth).visibility)
    }

    @Test
    fun aFailedLogoutStillClosesTheProgress() {
        // With the server down the logout request fails. The user is still signed out locally, and
        // no progress dialog is left showing.
        rule.server.shutdown()
        click(R.id.row_logout)
        assertFalse(Preferences.getInstance().isUserAuthenticated)
        assertFalse(ShadowDialog.getLatestDialog()?.isShowing == true)
    }

    @Test
    fun balanceListsTheBalancesAndOpensOperations() {
        // A balance without a currency shows only its amount.
        rule.server.find("balances", 2)!!.remove("currency")
        // The row_balance tap opens the balances screen, which lists two balances.
        click(R.id.row_balance)
        val rows = list(R.id.rv_balance)
        assertEquals(2, rows.adapter!!.itemCount)
        // The amount 0 is followed by a space and no currency code.
        assertEquals("0 ", rows.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.tv_price).text.toString())
        // Tapping a balance opens its operations screen, which holds two operations for this
        // balance.
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        assertTrue(screen() is OperationsFragment)
        assertEquals(2, list(R.id.rv_operations).adapter!!.itemCount)
    }

    @Test
    fun bonusesListTheCardsWithOperations() {
        click(R.id.row_bonuses)
        val rows = list(R.id.rv_bonuses)
        assertEquals(1, rows.adapter!!.itemCount)
        // The entry button on a bonus card opens the appointment dialog as a child of the bonuses
        // screen.
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.tv_entry).performClick()
        idle()
        assertTrue(screen().childFragmentManager.fragments.any { it is CreateAppointmentDialog })
        // Tapping the same card's row opens its operations, loaded through the bonus operations
        // request.
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        assertTrue(screen() is OperationsFragment)
        assertEquals(1, list(R.id.rv_operations).adapter!!.itemCount)
        assertTrue("GET /api/user/bonus_operations/" in rule.server.log)
    }

    @Test
    fun discountsListTheUsersDiscounts() {
        click(R.id.row_discounts)
        val rows = list(R.id.rv_discounts)
        assertEquals(1, rows.adapter!!.itemCount)
        assertEquals("10%", rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tv_discount).text)
        // A reload that finds none empties the list; a tap on the old row does nothing.
        val row = rows.findViewHolderForAdapterPosition(0)!!.itemView
        // Moving discount 1 to user 2 leaves user 1 with none, so the reload returns an empty
        // list.
        rule.server.find("discounts", 1)!!.addProperty("user", 2)
        (screen() as DiscountsFragment).onReloadView()
        idle()
        // The held row view comes from before the reload. Staying on DiscountsFragment shows the
        // tap was ignored.
        row.performClick()
        idle()
        assertTrue(screen() is DiscountsFragment)
        assertEquals(0, rows.adapter!!.itemCount)
    }

    @Test
    fun profileUploadsTheAvatarAndSavesIt() {
        click(R.id.row_profile)
        assertEquals("Anna", text(R.id.tv_name))
        click(R.id.iv_logo)
        // A temp file holding 16 bytes is what the picker result points to.
        val picked = File.createTempFile("avatar", ".png").apply { writeBytes(ByteArray(16) { it.toByte() }) }
        val request = shadowOf(activity).nextStartedActivityForResult
        // The picker was started for a result. Answering it with the file URI starts the upload.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        idle()
        assertTrue("POST /files/upload" in rule.server.log)
        // After the save, the user's icon on the server and in Preferences both point under
        // /files/.
        assertTrue(rule.server.find("users", 1)!!.get("icon").asString.contains("/files/"))
        assertTrue(Preferences.getInstance().user.icon!!.contains("/files/"))
        // Several files come as any list.
        val loaded = ArrayList<ServerImage>()
        // FileLoader is driven directly with the same path twice, and the listener must receive
        // two images.
        FileLoader(listOf(picked.path, picked.path), object : FileLoader.FilesLoadingListener {
            override fun onFilesLoaded(images: ArrayList<ServerImage>) { loaded.addAll(images) }
        }, (screen() as ProfileFragment).viewModel).upload(Api.file)
        idle()
        assertEquals(2, loaded.size)
    }

    @Test
    fun versionsShowCurrentAndNewestWithListAndUpdateSheet() {
        click(R.id.row_versions)
        // The current and the newest version are each read from their own text view.
        assertTrue(text(R.id.tv_current_version).contains("5.1.0"))
        assertTrue(text(R.id.tv_actual_version).contains("5.2.0"))
        // The newer release marks the versions row of More.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(View.VISIBLE, screen().requireView().findViewById<View>(R.id.iv_new_version).visibility)
        click(R.id.row_versions)
        click(R.id.btn_history)
        val rows = list(R.id.rv_versions)
        // The history list holds three releases.
        assertEquals(3, rows.adapter!!.itemCount)
        // The first row's update button opens the update sheet as a child of the versions screen.
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btnUpdate).performClick()
        idle()
        assertTrue(screen().childFragmentManager.fragments.any { it is UpdateVersionDialog })
    }

    @Test
    fun languageChoiceApplies() {
        click(R.id.row_language)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Position 1 of the language list must set the app language to en. performItemClick with a
        // null view still fires the list's listener.
        dialog.listView.performItemClick(null, 1, 1)
        idle()
        assertEquals("en", Preferences.getInstance().appLang)
    }

    @Test
    fun helpWritesToSupportByMail() {
        click(R.id.row_help)
        assertTrue(screen() is HelpFragment)
        click(R.id.send_email_button)
        // The support button starts an intent whose data is a mailto: URI, and Robolectric records
        // it rather than opening a mail app.
        assertTrue(shadowOf(activity).nextStartedActivity.data.toString().startsWith("mailto:"))
    }
}
