/*
 * A list of one company's templates, drawn with the shared image-row adapter. The list is fetched
 * when the view is created with an empty adapter. The empty message is toggled after each
 * successful fetch, and a retry from the error view fetches again.
 */
package ru.garnetix.fragment.certificates.templates

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import ru.garnetix.R
import ru.garnetix.fragment.certificates.template.CertificateTemplateFragment
import ru.garnetix.migration.common.BlankViewModel
import ru.garnetix.migration.common.ErrorView
import ru.garnetix.migration.common.core.BaseAppFragment
import ru.garnetix.migration.common.getParcelableExtra
import ru.garnetix.migration.entity.CertificateTemplate
import ru.garnetix.migration.entity.Company
import ru.garnetix.view.dashboard.DashboardWidget

/**
 * A company's certificate templates (certificate/templates/); a row opens the template.
 */
class CertificateTemplatesFragment : BaseAppFragment(), ErrorView.ErrorListener {

    override val viewModel by lazy { ViewModelProvider(this)[BlankViewModel::class.java] }

    /**
     * A null company makes the request use id 0.
     */
    private val company by lazy { requireArguments().getParcelableExtra("company", Company::class.java) }

    /**
     * Rows inflate list_item_home_image, whose root is cast to ImageView for the background. A tap
     * opens the template, with id 0 when it has none.
     */
    private val adapter = DashboardWidget.RowAdapter<CertificateTemplate>(R.layout.list_item_home_image,
        { view, item -> Glide.with(view).load(item.background).into(view as ImageView) },
        { parent.replaceFragment(CertificateTemplateFragment.newInstance(company, it.id ?: 0)) })

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_certificate_templates, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.templates).adapter = adapter
        // Items live in the adapter, which outlives the view, so coming back from the back stack
        // skips the request. An empty result, however, is requested again each time the view is
        // created.
        if (adapter.items.isEmpty()) load()
    }

    override fun onResume() {
        super.onResume()
        context.setCurrentTitle(R.string.home_certificates)
    }

    private fun load() {
        showProgressBar()
        viewModel.executeQuery(viewModel.repository.getCertificateTemplates(company?.id ?: 0), {
            hideProgressBar()
            if (it.isError) viewModel.onGlobalError(it.error)
            else {
                hideErrorView()
                // Null data is treated as an empty list, which shows the message.
                adapter.items = it.data ?: emptyList()
                view?.findViewById<View>(R.id.messageView)?.visibility = if (adapter.items.isEmpty()) View.VISIBLE else View.GONE
            }
        }, { viewModel.onGlobalError(it) })
    }

    override fun onReloadView() = load()

    companion object {
        fun newInstance(company: Company?) = CertificateTemplatesFragment().apply {
            arguments = Bundle().apply { putParcelable("company", company) }
        }
    }
}
