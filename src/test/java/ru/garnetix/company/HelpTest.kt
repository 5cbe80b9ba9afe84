package ru.garnetix.company

import android.content.Intent
import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.garnetix.R
import ru.garnetix.activity.GarnetixActivity
import ru.garnetix.fragment.HelpFragment

/** J25: the help screen writes to support by e-mail. */
@RunWith(RobolectricTestRunner::class)
class HelpTest {

    @Test
    fun sendEmailOpensAMailAppAddressedToSupport() {
        val activity = Robolectric.buildActivity(GarnetixActivity::class.java).setup().get()
        activity.replaceFragment(HelpFragment.newInstance())
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<View>(R.id.send_email_button).performClick()
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        assertEquals("support@mail.example", mail.data.toString().substringAfter("&to="))
        assertEquals("Help", activity.toolbar.title.toString())
    }
}
