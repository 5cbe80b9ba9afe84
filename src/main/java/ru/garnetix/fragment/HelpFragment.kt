/*
 * Help screen whose single button opens an email app to write to support. Each resume sets the
 * screen title, and analytics is sent when the view is inflated. The button builds a mailto URI
 * and starts ACTION_VIEW with it. If no app can handle the intent, a toast is shown instead.
 */
package ru.garnetix.fragment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.migration.common.BlankViewModel
import ru.garnetix.migration.common.core.BaseAppFragment
import ru.garnetix.util.AnalyticsHelper

class HelpFragment : BaseAppFragment() {

    /**
     * Lazily created and scoped to this fragment; viewModel returns this instance.
     */
    private val vm by lazy { ViewModelProvider(this).get(BlankViewModel::class.java) }
    override val viewModel: BlankViewModel get() = vm

    companion object {
        fun newInstance(): HelpFragment {
            val arguments = Bundle()
            return HelpFragment().apply { this.arguments = arguments }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onResume() {
        super.onResume()
        // The title is set again on every resume.
        context.setCurrentTitle(Garnetix.getStr(R.string.help))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        AnalyticsHelper.sendView("Помощь", this)
        return inflater.inflate(R.layout.fragment_help, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.send_email_button).setOnClickListener {
            val emailIntent =  Intent(Intent.ACTION_VIEW)
            // The mailto URI carries subject, body and recipient as query parameters.
            emailIntent.data = Uri.parse("mailto:" + "?subject=" + "" + "&body=" + "" + "&to=" + "support@mail.example")

            try {
                startActivity(emailIntent)
            } catch (e: ActivityNotFoundException) {
                Garnetix.showToast(Garnetix.getStr(R.string.no_email_apps_found))
            }
        }
    }
}
