/*
 * Wraps a LinearLayout root and its services RecyclerView. bind looks the list up once and passes
 * both to the private constructor. A root of another type makes the cast throw.
 */
package ru.garnetix.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

import ru.garnetix.R

/** Hand-written view binding of res/layout/fragment_services_worker.xml, as the compiler generated it. */
class FragmentServicesWorkerBinding private constructor(
    private val rootView: LinearLayout,
    @JvmField val servicesList: RecyclerView
) : ViewBinding {

    override fun getRoot(): LinearLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentServicesWorkerBinding {
            // Inflates detached to keep the parent's layout params, then adds the view only when
            // attachToParent is true and parent is not null.
            val root = inflater.inflate(R.layout.fragment_services_worker, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(root: View): FragmentServicesWorkerBinding =
            FragmentServicesWorkerBinding(root as LinearLayout, root.findViewById(R.id.services_list))
    }
}
