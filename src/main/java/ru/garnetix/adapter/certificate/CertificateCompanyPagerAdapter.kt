/*
 * Builds one pager card per certificate template, each showing the template's name.
 * setCertificates replaces the list and notifies the pager, and a card tap passes the listener the
 * position the card was built for.
 */
package ru.garnetix.adapter.certificate

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import ru.garnetix.R
import ru.garnetix.listener.SimpleItemClickListener
import ru.garnetix.migration.entity.CertificateTemplate

/**
 * The company's certificate templates as pager cards; a tap reports the card's position.
 */
class CertificateCompanyPagerAdapter(private val listener: SimpleItemClickListener) : PagerAdapter(), CertificatesAdapter {

    /**
     * Held by reference: setCertificates keeps the caller's list.
     */
    private var certificates: ArrayList<CertificateTemplate> = ArrayList()

    override fun setCertificates(certificates: ArrayList<CertificateTemplate>) {
        this.certificates = certificates
        notifyDataSetChanged()
    }

    override fun getCount(): Int = certificates.size

    /**
     * The card's inflated view is its own key object, which destroyItem casts back to remove.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(container.context).inflate(R.layout.pager_item_company_certificate, container, false)
        val template = certificates[position]
        view.findViewById<TextView>(R.id.certificate_name).text = template.name
        // The position is captured when the card is built, so it is the index into certificates as
        // the list was then.
        view.setOnClickListener { listener.onItemClick(it, position) }
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}
