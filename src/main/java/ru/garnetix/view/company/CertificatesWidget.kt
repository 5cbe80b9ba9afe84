/*
 * Shows a company's certificate templates in a paged ViewPager and passes taps on to the listeners
 * in events. onBindView first rebuilds the pager adapter through setupViewPager. It then shows or
 * hides the more button and wires it up, and last hands items to that new adapter, so the adapter
 * must exist before setCertificates runs. A tapped page is turned into a certificate id, while the
 * more button sends this widget's tag; currency is only stored.
 */
package ru.garnetix.view.company

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.adapter.certificate.CertificateCompanyPagerAdapter
import ru.garnetix.adapter.certificate.CertificatesAdapter
import ru.garnetix.listener.SimpleItemClickListener
import ru.garnetix.listener.company.ItemClickListener
import ru.garnetix.listener.company.MoreClickListener
import ru.garnetix.migration.entity.CertificateTemplate
import ru.garnetix.migration.entity.Currency

class CertificatesWidget(context: Context) : CompanyWidget<CertificateTemplate>(context) {

    private var certificatesAdapter: PagerAdapter? = null
    private var currency: Currency? = null

    /**
     * With attachToRoot true, inflate returns container itself, so the layout is appended to
     * container and container is the returned view.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?): View? {
        return inflater?.inflate(R.layout.view_company_certificates, container, true)
    }

    override fun onBindView() {
        setupViewPager(containerView)
        setupCount()

        // The more button appears only when there are more than three items: 4 items show it, 3
        // hide it.
        containerView?.findViewById<View>(R.id.more_button)?.visibility = if (items.size > 3) {
            View.VISIBLE
        } else {
            View.GONE
        }
        containerView?.findViewById<View>(R.id.more_button)?.apply {
            setOnClickListener {
                events?.forEach {
                    if (it is MoreClickListener) {
                        it.onMoreClick(tagName())
                    }
                }
            }
        }

        (certificatesAdapter as CertificatesAdapter).setCertificates(items)
    }

    /**
     * Each call creates a fresh adapter, so every bind replaces the pager's previous adapter and
     * its contents.
     */
    private fun setupViewPager(view: View?) {
        val viewPager = view?.findViewById<ViewPager>(R.id.certificates_pager)
        viewPager?.run {
            pageMargin = Garnetix.getDimen(R.dimen.margin_8dp)
            // With padding and child clipping off, neighbouring pages can draw outside the current
            // page's bounds, and pageMargin sets the gap between them.
            clipToPadding = false
            clipChildren = false
        }
        certificatesAdapter = CertificateCompanyPagerAdapter(createItemClick())
        viewPager?.adapter = certificatesAdapter
    }

    override fun tagName(): String {
        return javaClass.simpleName
    }

    override fun getTitle(): String {
        return Garnetix.getStr(R.string.certificates)
    }

    fun setCurrency(currency: Currency?) {
        this.currency = currency
    }

    override fun initCallbacks() {

    }

    /**
     * The position indexes items directly, and a certificate with a null id produces no callback.
     */
    private fun createItemClick() = SimpleItemClickListener { _, position ->
        events?.forEach {
            if (it is ItemClickListener) {
                items[position].id?.let { id -> it.onItemClicked(id, tagName()) }
            }
        }
    }

    override val tag: Any?
        get() = tagName()
}
