/*
 * Shows one template and runs the buy flow across leaving and returning to the app. onViewCreated
 * draws the template held in the field, or loads it if there is none. buy() needs a loaded
 * template and a passing auth check; it asks for a payment URL, stores the returned certificate in
 * pending and opens the URL in a browser tab. Each onResume with pending set asks for the payment
 * result. Only a successful answer clears pending and writes paid or unpaid into the status text.
 */
package ru.garnetix.fragment.certificates.template

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import ru.garnetix.R
import ru.garnetix.migration.common.BlankViewModel
import ru.garnetix.migration.common.ErrorView
import ru.garnetix.migration.common.core.BaseAppFragment
import ru.garnetix.migration.common.getParcelableExtra
import ru.garnetix.migration.entity.CertificateTemplate
import ru.garnetix.migration.entity.Company
import ru.garnetix.migration.entity.retrofit.request.UrlPaymentRequest
import ru.garnetix.util.GarnetixUtils
import ru.garnetix.util.GoogleTabsUtils

/**
 * One certificate template (certificate/template/). Buying prepares a certificate and opens its
 * payment page (certificate/prepare/); back on this screen the payment result is read
 * (certificate/check/) and shown.
 */
class CertificateTemplateFragment : BaseAppFragment(), ErrorView.ErrorListener {

    override val viewModel by lazy { ViewModelProvider(this)[BlankViewModel::class.java] }

    /**
     * A missing company falls back to id 0 in both requests.
     */
    private val company by lazy { requireArguments().getParcelableExtra("company", Company::class.java) }
    private val templateId by lazy { requireArguments().getInt("template") }
    /**
     * Kept on the fragment, not the view, so a view re-created from the back stack is drawn again
     * without a new request.
     */
    private var template: CertificateTemplate? = null

    /** The certificate whose payment page was opened and whose result is not read yet. */
    private var pending: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_certificate_template, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.buy_button).setOnClickListener { buy() }
        template?.let { show(it) } ?: load()
    }

    override fun onResume() {
        super.onResume()
        context.setCurrentTitle(R.string.home_certificate)
        // On first display pending is null, so nothing is checked.
        pending?.let { check(it) }
    }

    private fun load() {
        showProgressBar()
        viewModel.executeQuery(viewModel.repository.getCertificateTemplate(company?.id ?: 0, templateId), {
            hideProgressBar()
            if (it.isError) viewModel.onGlobalError(it.error)
            else {
                hideErrorView()
                template = it.data
                // Null data leaves the screen as it was.
                it.data?.let { t -> show(t) }
            }
        }, { viewModel.onGlobalError(it) })
    }

    private fun show(template: CertificateTemplate) {
        // The answer can arrive after the view is gone; then nothing is drawn.
        val view = view ?: return
        view.findViewById<View>(R.id.content).visibility = View.VISIBLE
        Glide.with(view).load(template.background).into(view.findViewById<ImageView>(R.id.background_image))
        view.findViewById<TextView>(R.id.name).text = template.name
        view.findViewById<TextView>(R.id.tv_price).text = template.price
    }

    private fun buy() {
        if (template == null || !GarnetixUtils.checkAuth(childFragmentManager)) return
        showProgressDialog()
        viewModel.executeQuery(viewModel.repository.getUrlPayment(UrlPaymentRequest(company?.id ?: 0, templateId, null)), {
            hideProgressDialog()
            val data = it.data
            // An error result without an error object returns from the callback silently, with the
            // progress dialog already hidden.
            if (it.isError || data == null) viewModel.onError(it.error ?: return@executeQuery)
            else {
                // pending is set even when url is null, so the next onResume still checks that
                // certificate.
                pending = data.certificate
                data.url?.let { GoogleTabsUtils.openGoogleTabs(context, it) }
            }
        }, { viewModel.onError(it) })
    }

    private fun check(certificate: String) {
        // firstOrError takes only the first answer of the stream; an empty stream becomes an
        // error.
        viewModel.executeQuery(viewModel.repository.getResultPaymentCertificate(certificate).firstOrError(), {
            if (it.isError) viewModel.onError(it.error)
            else {
                // An error keeps pending set, so the next onResume asks again.
                pending = null
                view?.findViewById<TextView>(R.id.tv_status)?.setText(
                    if (it.data?.paid == true) R.string.home_certificate_paid else R.string.home_certificate_unpaid)
            }
        }, { viewModel.onError(it) })
    }

    override fun onReloadView() = load()

    companion object {
        fun newInstance(company: Company?, templateId: Int) = CertificateTemplateFragment().apply {
            arguments = Bundle().apply {
                putParcelable("company", company)
                putInt("template", templateId)
            }
        }
    }
}
