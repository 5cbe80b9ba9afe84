/*
 * Holds direct references to the views of the collapsing_company header so callers can reach them
 * without repeated lookups. Every field is looked up once by findViewById when the binding is
 * constructed, so a missing id shows up when bind runs rather than later. inflate builds the view
 * tree and passes it to bind, the only way to create an instance.
 */
package ru.garnetix.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import ru.garnetix.R

/**
 * Hand-written equivalent of the generated view binding of collapsing_company (the company header).
 */
class CollapsingCompanyBinding private constructor(private val rootView: View) : ViewBinding {

    val ivCompanyIcon: ImageView = rootView.findViewById(R.id.ivCompanyIcon)
    val ivBackground: ImageView = rootView.findViewById(R.id.ivBackground)
    val ivArrow: View = rootView.findViewById(R.id.ivArrow)
    val llSchedule: View = rootView.findViewById(R.id.llSchedule)
    val ivVip: View = rootView.findViewById(R.id.ivVip)
    val btnMap: View = rootView.findViewById(R.id.btnMap)
    val btnCall: View = rootView.findViewById(R.id.btnCall)
    val btnChat: View = rootView.findViewById(R.id.btnChat)
    val btnRecord: View = rootView.findViewById(R.id.btnRecord)
    val tvAddress: TextView = rootView.findViewById(R.id.tvAddress)
    val tvSchedule: TextView = rootView.findViewById(R.id.tvSchedule)
    val rvLinks: RecyclerView = rootView.findViewById(R.id.rvLinks)

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): CollapsingCompanyBinding =
            bind(inflater.inflate(R.layout.collapsing_company, parent, false).also {
                // The view is inflated with attachToParent false and added here instead, so bind
                // always gets the inflated root. Letting the inflater attach would make it return
                // the parent. With a null parent, nothing is attached.
                if (attachToParent) parent?.addView(it)
            })

        @JvmStatic
        fun bind(view: View) = CollapsingCompanyBinding(view)
    }
}
