/*
 * Turns a decoded photo upright using the EXIF orientation stored in its file.
 */
package ru.garnetix.migration.util

import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface

object BitmapUtil {

    /** The bitmap of the photo at [path] turned upright as its EXIF orientation says. */
    @JvmStatic
    fun getNormalOriented(path: String, bitmap: Bitmap): Bitmap? {
        // An unreadable file counts as 0, the undefined orientation, so the bitmap is returned
        // unchanged.
        val degrees = when (runCatching { ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0) }.getOrDefault(0)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> return bitmap
        }
        // Only the three plain rotations reach this line; mirrored orientations return the input.
        // For example, ORIENTATION_ROTATE_90 gives a filtered copy turned 90 degrees clockwise,
        // with width and height swapped.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(degrees) }, true)
    }
}
