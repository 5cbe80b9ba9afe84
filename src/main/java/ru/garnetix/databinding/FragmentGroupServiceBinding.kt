/*
 * Holds the views of the group-service screen: the tag and worker lists, the record, back, share
 * and read-more controls, a blur view, an image, and the title, price, description and specialists
 * texts. bind looks up all twelve views once and passes them positionally, so each findViewById
 * call must stay level with its constructor parameter. Swapping an id with one whose view has
 * another type fails with a ClassCastException when the binding is built.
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
 * View binding of res/layout/fragment_group_service.xml, written as the binding compiler would
 * generate it.
 */
class FragmentGroupServiceBinding private constructor(
    private val rootView: View,
    @JvmField val tags: RecyclerView,
    @JvmField val rvWorkers: RecyclerView,
    @JvmField val btnRecord: TextView,
    @JvmField val blur: View,
    @JvmField val btnBack: ImageView,
    @JvmField val icShare: ImageView,
    @JvmField val btnReadMore: TextView,
    @JvmField val tvSpecialistsTitle: TextView,
    @JvmField val tvDesc: TextView,
    @JvmField val tvTitle: TextView,
    @JvmField val tvPrice: TextView,
    @JvmField val image: ImageView
) : ViewBinding {

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentGroupServiceBinding {
            val root = inflater.inflate(R.layout.fragment_group_service, parent, false)
            // Attached here so bind receives the inflated root, not the parent.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(v: View): FragmentGroupServiceBinding = FragmentGroupServiceBinding(
            v, v.findViewById(R.id.tags), v.findViewById(R.id.rvWorkers), v.findViewById(R.id.btnRecord),
            v.findViewById(R.id.blur), v.findViewById(R.id.btnBack), v.findViewById(R.id.icShare),
            v.findViewById(R.id.btnReadMore), v.findViewById(R.id.tvSpecialistsTitle), v.findViewById(R.id.tvDesc),
            v.findViewById(R.id.tvTitle), v.findViewById(R.id.tvPrice), v.findViewById(R.id.image)
        )
    }
}
