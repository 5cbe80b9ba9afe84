/*
 * Holds the warning text and its card, the continue button, and the list of entries to confirm on
 * the group-service confirmation screen. bind looks each view up once and passes them
 * positionally, so the order of the findViewById calls must match the constructor's parameters.
 * The root is kept uncast.
 */
package ru.garnetix.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import ru.garnetix.R

/**
 * View binding of res/layout/fragment_confirm_group_service_entry.xml, written as the binding
 * compiler would generate it.
 */
class FragmentConfirmGroupServiceEntryBinding private constructor(
    private val rootView: View,
    @JvmField val warning: TextView,
    @JvmField val cardWarning: View,
    @JvmField val btnContinue: TextView,
    @JvmField val rvConfirmEntries: RecyclerView
) : ViewBinding {

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentConfirmGroupServiceEntryBinding {
            val root = inflater.inflate(R.layout.fragment_confirm_group_service_entry, parent, false)
            // Attached here so the returned binding wraps the inflated root rather than the
            // parent.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(v: View): FragmentConfirmGroupServiceEntryBinding = FragmentConfirmGroupServiceEntryBinding(
            v, v.findViewById(R.id.warning), v.findViewById(R.id.cardWarning), v.findViewById(R.id.btnContinue),
            v.findViewById(R.id.rvConfirmEntries)
        )
    }
}
