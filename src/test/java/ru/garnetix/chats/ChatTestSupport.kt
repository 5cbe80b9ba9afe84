package ru.garnetix.chats

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import ru.garnetix.R
import ru.garnetix.activity.GarnetixActivity
import ru.garnetix.fragment.chat.DialogsFragment
import ru.garnetix.fragment.wrapper.ChatWrapper
import ru.garnetix.migration.entity.Company
import ru.garnetix.util.CreateDialogUtil

/** Opens the main screen on the Chats tab, with sounds that play nothing. */
fun openChatsTab(): GarnetixActivity {
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
    val activity = Robolectric.buildActivity(GarnetixActivity::class.java).setup().get()
    activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_chats
    idle()
    return activity
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The texts of a row's views with [id], for the rows laid out now. */
fun RecyclerView.texts(id: Int): List<String> {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 4000)
    return (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(id)?.text?.toString() }
}

/** Every fragment of the activity's tree. */
fun androidx.fragment.app.FragmentActivity.allFragments(): List<androidx.fragment.app.Fragment> {
    fun walk(list: List<androidx.fragment.app.Fragment>): List<androidx.fragment.app.Fragment> =
        list.flatMap { listOf(it) + if (it.isAdded) walk(it.childFragmentManager.fragments) else emptyList() }
    return walk(supportFragmentManager.fragments)
}

inline fun <reified T> androidx.fragment.app.FragmentActivity.fragment(): T = allFragments().filterIsInstance<T>().single()

/** Taps the item at [position] of the menu popup shown last (only visible items count). */
fun clickPopupItem(position: Int) {
    idle()
    val window = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).latestPopupWindow
    fun find(view: View): android.widget.ListView? = view as? android.widget.ListView
        ?: (view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    val list = find(window.contentView)!!
    list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
    idle()
}

/** Taps the row of the dialogs list at [row] and lets the chat load and settle. */
fun openDialogRow(activity: androidx.fragment.app.FragmentActivity, row: Int) {
    val dialogs = activity.findViewById<RecyclerView>(R.id.rvDialogs)
    dialogs.texts(R.id.tvName)
    dialogs.getChildAt(row).performClick()
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
}

/** Starts a chat with [company] from the dialogs list, as the company page does; the chat's arguments. */
fun startChat(activity: GarnetixActivity, company: Company): Bundle {
    var opened: Bundle? = null
    val dialogs = activity.fragment<DialogsFragment>()
    CreateDialogUtil(company).run {
        createDialog(dialogs.viewModel)
        setDialogListener { opened = it; dialogs.parent.replaceFragment(ChatWrapper.newInstance(it)) }
    }
    idle()
    return opened!!
}
