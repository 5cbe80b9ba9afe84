/*
 * Holds the message view and example list of fragment_examples: the same pair of fields as
 * FragmentExampleListBinding, over a different layout. bind looks both up once from the root and
 * passes them positionally. inflate never lets the inflater attach; it adds the root to the parent
 * itself so bind gets the inflated view.
 */
package ru.garnetix.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import ru.garnetix.R

/**
 * Hand-written equivalent of the view binding generated for res/layout/fragment_examples.xml.
 */
class FragmentExamplesBinding private constructor(
    private val rootView: View,
    val messageView: View,
    val rvExamples: RecyclerView
) : ViewBinding {

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentExamplesBinding {
            val root = inflater.inflate(R.layout.fragment_examples, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(view: View): FragmentExamplesBinding =
            FragmentExamplesBinding(view, view.findViewById(R.id.messageView), view.findViewById(R.id.rvExamples))
    }
}
