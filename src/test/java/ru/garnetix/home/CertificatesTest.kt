/*
 * One test follows a certificate purchase from the home screen. The catalog is fetched from the
 * server, a template page opens, and the buy button opens the payment URL in an outside view. On
 * return, the check request runs and the page shows the payment as unfinished. The activity
 * controller is kept so the test can pause and resume it, and waitFor polls until each expected
 * state appears.
 */
package ru.garnetix.home

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.garnetix.R
import ru.garnetix.ServerRule
import ru.garnetix.fragment.certificates.certificates.CertificatesWrapper
import ru.garnetix.home.HomeTestKit.click
import ru.garnetix.home.HomeTestKit.hasText
import ru.garnetix.home.HomeTestKit.top
import ru.garnetix.home.HomeTestKit.waitFor
import ru.garnetix.migration.common.core.BaseAppFragment

/** The city's certificate catalog, a template, and buying it: the payment page opens and stays unpaid. */
@RunWith(RobolectricTestRunner::class)
class CertificatesTest {

    @get:Rule
    val rule = ServerRule()

    @Test
    fun buyingOpensThePaymentPageAndTheResultIsUnpaid() {
        // The controller is kept, not only the activity, so the return from the payment page can
        // be driven through pause and resume.
        val controller = HomeTestKit.launchController(rule)
        val activity = controller.get()
        (top(activity) as BaseAppFragment).replaceFragment(CertificatesWrapper.newInstance())
        // The catalog, sent as a POST request, holds one certificate.
        assertTrue(waitFor { activity.findViewById<RecyclerView>(R.id.certificates)?.adapter?.itemCount == 1 })
        assertTrue("POST /api/certificate/catalog/" in rule.server.log)
        // The row labelled 3 000 opens the template page, which is fetched from the server.
        click(activity, "3 000")
        assertTrue(waitFor { hasText(activity, "Gift 3000") })
        assertTrue(rule.server.log.any { it.startsWith("GET /api/certificate/template") })

        // Buying creates certificate C1 on the server, still unpaid, and opens its payment URL
        // with ACTION_VIEW.
        activity.findViewById<android.view.View>(R.id.buy_button).performClick()
        waitFor { true }
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertTrue(page.dataString!!.contains("/api/certificate/pay/C1"))
        assertEquals(false, rule.server.objects("certificates").single().get("paid").asBoolean)

        // Back from the payment page: the result is read and shown.
        controller.pause().resume()
        // Resuming triggers the check request, and the status text reports that the payment was
        // not completed.
        assertTrue(waitFor { activity.findViewById<TextView>(R.id.tv_status).text == "The payment was not completed" })
        assertTrue(rule.server.log.any { it.startsWith("GET /api/certificate/check") })
    }
}
