/*
 * A fragment whose whole view is one image, loaded by Glide from the "url" argument and created
 * through newInstance.
 */
package ru.garnetix.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import ru.garnetix.R

/**
 * One page of the album: the image at "url".
 */
class PhotoFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_photo, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The inflated root itself is cast to ImageView, so fragment_photo's root must be one.
        Glide.with(this).load(arguments?.getString("url")).into(view as ImageView)
    }

    companion object {
        @JvmStatic
        fun newInstance(url: String?): PhotoFragment = PhotoFragment().apply {
            // The url goes in arguments so it is there again after the fragment is re-created.
            arguments = Bundle().apply { putString("url", url) }
        }
    }
}
