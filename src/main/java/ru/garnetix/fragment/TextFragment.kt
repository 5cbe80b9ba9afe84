/*
 * A fragment that inflates fragment_text and puts the "text" argument into its text view.
 */
package ru.garnetix.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import ru.garnetix.R

/**
 * Shows a long text (a service description) in full.
 */
class TextFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_text, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reads the argument on every view creation, so the text comes back after re-creation
        // without saved state.
        view.findViewById<TextView>(R.id.text).text = arguments?.getString("text")
    }

    companion object {
        @JvmStatic
        fun newInstance(text: String): TextFragment = TextFragment().apply {
            // Stored in arguments, which the framework keeps for a re-created fragment.
            arguments = Bundle().apply { putString("text", text) }
        }
    }
}
