/*
 * Rounds an image's corners by clipping the view to its outline, so the drawable itself is never
 * reshaped.
 */
package ru.garnetix.view

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import androidx.appcompat.widget.AppCompatImageView
import ru.garnetix.Garnetix
import ru.garnetix.R

/**
 * An image clipped to rounded corners (radius margin_12dp).
 */
class RoundedImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    init {
        val radius = Garnetix.getDimen(R.dimen.margin_12dp).toFloat()
        outlineProvider = object : ViewOutlineProvider() {
            // The rectangle is taken from the view's current width and height each time, so the
            // corners follow any resize.
            override fun getOutline(view: View, outline: Outline) = outline.setRoundRect(0, 0, view.width, view.height, radius)
        }
        clipToOutline = true
    }
}
