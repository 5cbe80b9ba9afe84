package ru.garnetix.chats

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
