package ru.garnetix.util

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File

object FileUtils {

    /**
     * A path on disk for a picked uri. A file uri gives its own path; a content uri is copied into
     * the cache directory, since newer systems give no path for it. An unreadable uri gives "".
     */
    @JvmStatic
    fun getPath(context: Context, uri: Uri?): String {
        if (uri == null) return ""
        if (uri.scheme == "file") return uri.path ?: ""
        val input = context.contentResolver.openInputStream(uri) ?: return ""
        val file = File(context.cacheDir, "${ColorUtils.createRandomID()}_${displayName(context, uri)}")
        input.use { source -> file.outputStream().use { source.copyTo(it) } }
        return file.absolutePath
    }

    private fun displayName(context: Context, uri: Uri): String {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst() && !it.isNull(0)) return it.getString(0)
        }
        return uri.lastPathSegment?.substringAfterLast('/') ?: "file"
    }
}
