/*
 * Collects the certificate item's views in bind and passes them to the private constructor, so
 * each lookup runs once per binding. The two images are nullable and callers must check them
 * before use. The four text views are declared non-null.
 */
package ru.garnetix.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import ru.garnetix.R

/**
 * Hand-written equivalent of the view binding generated for res/layout/list_item_certificate.xml.
 * The two images are nullable, as for views absent from some configuration of the layout.
 */
class ListItemCertificateBinding private constructor(
    private val rootView: View,
    val backgroundImage: ImageView?,
    val companyImage: ImageView?,
    val tvPrice: TextView,
    val tvDiscount: TextView,
    val tvCompanyName: TextView,
    val tvCompanyRating: TextView
) : ViewBinding {

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ListItemCertificateBinding {
            // Inflates detached to keep the parent's layout params, then adds the view only when
            // attachToParent is true and parent is not null.
            val root = inflater.inflate(R.layout.list_item_certificate, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * Takes any View as root without a cast; the lookups follow the constructor's parameter
         * order.
         */
        @JvmStatic
        fun bind(view: View) = ListItemCertificateBinding(
            view,
            view.findViewById(R.id.background_image),
            view.findViewById(R.id.company_image),
            view.findViewById(R.id.tv_price),
            view.findViewById(R.id.tv_discount),
            view.findViewById(R.id.tv_company_name),
            view.findViewById(R.id.tv_company_rating)
        )
    }
}
