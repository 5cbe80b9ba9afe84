/*
 * A list screen that implements CertificatesView for its view model. setData remembers whether the
 * list is empty and hands the items to the adapter. showEmptyListNotification then shows or hides
 * the empty message from that remembered flag, so it reflects the last setData call. A retry from
 * the error view restarts the view model's init.
 */
package ru.garnetix.fragment.certificates.certificates

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import ru.garnetix.R
import ru.garnetix.fragment.certificates.template.CertificateTemplateFragment
import ru.garnetix.migration.common.ErrorView
import ru.garnetix.migration.common.core.BaseAppFragment
import ru.garnetix.migration.entity.CertificateCityTemplateForm
import ru.garnetix.migration.entity.Company

/**
 * The certificate catalog of the current city; a row opens the template to buy it.
 */
class CertificatesFragment : BaseAppFragment(), CertificatesView, ErrorView.ErrorListener {

    override val viewModel by lazy { ViewModelProvider(this)[CertificatesViewModel::class.java] }

    private val adapter = CertificatesAdapter(object : CertificatesAdapter.CertificateCityTemplateItemClickListener {
        override fun onClickItem(item: CertificateCityTemplateForm) {
            // A template without company data gets a company with id 0 and no name.
            val company = Company(id = item.company?.id ?: 0, name = item.company?.companyName)
            parent.replaceFragment(CertificateTemplateFragment.newInstance(company, item.id))
        }
    })

    /**
     * False until the first setData, so the empty message stays hidden before any data arrives.
     */
    private var empty = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_certificates, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<RecyclerView>(R.id.certificates).adapter = adapter
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        context.setCurrentTitle(R.string.home_certificates)
    }

    override fun setData(items: List<CertificateCityTemplateForm>) {
        empty = items.isEmpty()
        adapter.setItems(items)
    }

    override fun showEmptyListNotification() {
        // Does nothing when the view is gone.
        view?.findViewById<View>(R.id.messageView)?.visibility = if (empty) View.VISIBLE else View.GONE
    }

    override fun onReloadView() = viewModel.init()
}
