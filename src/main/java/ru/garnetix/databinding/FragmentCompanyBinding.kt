/*
 * Gives the company screen direct references to its layout, its widget list, the record button,
 * and the client info block with its bonus, balance and cashback texts. Each view is looked up
 * once from the root when bind constructs the binding. The root is kept as a plain View with no
 * cast, so only the children's types are fixed by the fields.
 */
package ru.garnetix.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import ru.garnetix.R

/**
 * Hand-written equivalent of the view binding generated for res/layout/fragment_company.xml.
 */
class FragmentCompanyBinding private constructor(private val rootView: View) : ViewBinding {
    val companyLayout: LinearLayout = rootView.findViewById(R.id.company_layout)
    val companyWidgets: RecyclerView = rootView.findViewById(R.id.company_widgets)
    val recordButton: TextView = rootView.findViewById(R.id.record_button)
    val rlClientInfo: LinearLayout = rootView.findViewById(R.id.rlClientInfo)
    val tvBonus: TextView = rootView.findViewById(R.id.tvBonus)
    val tvBalance: TextView = rootView.findViewById(R.id.tvBalance)
    val tvCashback: TextView = rootView.findViewById(R.id.tvCashback)

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentCompanyBinding {
            val root = inflater.inflate(R.layout.fragment_company, parent, false)
            // Adding after an unattached inflate means bind always receives the inflated root,
            // never the parent.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(view: View): FragmentCompanyBinding = FragmentCompanyBinding(view)
    }
}
