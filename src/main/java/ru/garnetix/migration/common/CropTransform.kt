/*
 * Glide crop that keeps the bitmap's full width and centre-crops the height to width / ratio,
 * ignoring the requested output size.
 */
package ru.garnetix.migration.common

import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.security.MessageDigest

/**
 * Crops the middle of the image to width:height = ratio:1, as the wide header backgrounds need.
 */
class CropTransform(private val ratio: Int) : BitmapTransformation() {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val width = toTransform.width
        // E.g. 1080 wide at ratio 3 gives 360 high; 2 wide at ratio 3 gives 0, raised to 1.
        val height = (width / ratio).coerceAtLeast(1)
        return TransformationUtils.centerCrop(pool, toTransform, width, height)
    }

    /**
     * The key and equals depend only on ratio, so Glide's caches share results for the same ratio.
     */
    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update("ru.garnetix.CropTransform$ratio".toByteArray())
    }

    override fun equals(other: Any?) = other is CropTransform && other.ratio == ratio

    override fun hashCode() = ratio
}
