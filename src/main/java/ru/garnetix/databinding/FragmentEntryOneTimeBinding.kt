/*
 * Holds the hint text, the area around it and the list of times for the one-time entry screen.
 * bind finds the three views once from the uncast root and passes them positionally, so their
 * order must follow the constructor's parameters. When asked, inflate adds the root to the parent
 * itself, so bind always gets the inflated view.
 */
package ru.garnetix.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

import ru.garnetix.R

/** Hand-written view binding of res/layout/fragment_entry_one_time.xml, as the compiler generated it. */
class FragmentEntryOneTimeBinding private constructor(
    private val rootView: View,
    @JvmField val hint: TextView,
    @JvmField val hintArea: View,
    @JvmField val timesList: RecyclerView
) : ViewBinding {

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentEntryOneTimeBinding {
            val root = inflater.inflate(R.layout.fragment_entry_one_time, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(root: View) = FragmentEntryOneTimeBinding(
            root, root.findViewById(R.id.hint), root.findViewById(R.id.hint_area), root.findViewById(R.id.times_list)
        )
    }
}
