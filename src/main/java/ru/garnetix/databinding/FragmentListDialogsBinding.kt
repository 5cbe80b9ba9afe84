package ru.garnetix.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import ru.garnetix.R

/**
 * Hand-written view binding for res/layout/fragment_list_dialogs.xml, as the view binding
 * compiler would generate it. The code uses only the root.
 */
class FragmentListDialogsBinding private constructor(private val rootView: FrameLayout) : ViewBinding {

    override fun getRoot(): FrameLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentListDialogsBinding {
            val root = inflater.inflate(R.layout.fragment_list_dialogs, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(view: View): FragmentListDialogsBinding = FragmentListDialogsBinding(view as FrameLayout)
    }
}
