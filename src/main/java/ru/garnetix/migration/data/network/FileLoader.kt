/*
 * Uploads one or more local image files to a server upload endpoint, shrinking large images first,
 * and reports progress and a final result. A caller builds it with the paths and may attach a
 * LoadingCallback through setLoadingWrapper, which should happen before upload so that onCreate
 * receives the total. upload then turns each path into a multipart part and hands it to loadFile.
 * The success branch of loadFile and onError both advance one shared counter. When that counter
 * equals the number of paths, the callback is destroyed and the listener receives only the images
 * that succeeded, so failures still count toward completion.
 */
package ru.garnetix.migration.data.network

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.Locale
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.migration.common.core.BaseView
import ru.garnetix.migration.common.core.BaseViewModel
import ru.garnetix.migration.entity.ServerImage
import ru.garnetix.migration.util.BitmapUtil
import ru.garnetix.util.ColorUtils

class FileLoader {
    private var loadingWrapper: LoadingCallback? = null
    /**
     * Created on the first successful upload and still null when every upload fails, which is why
     * completion passes a new empty list in its place.
     */
    private var uploadedImages: ArrayList<ServerImage>? = null
    private var filePaths = arrayListOf<String>()
    /**
     * Counts finished files, successes and failures alike, and completion is reached when it
     * equals filePaths.size. Example: three paths where the second fails give the counts 1, 2 and
     * 3, then the listener is called with two images.
     */
    private var loadedCount = 0
    private var loadingListener: FilesLoadingListener? = null
    private var viewModel: BaseViewModel<out BaseView>

    interface FilesLoadingListener {
        fun onFilesLoaded(images: ArrayList<ServerImage>)
    }

    interface LoadingCallback {
        fun onCreate(max: Int)
        fun onProgress(current: Int, max: Int)
        fun onDestroy()
    }

    constructor(
        filePath: String,
        loadingListener: FilesLoadingListener? = null,
        viewModel: BaseViewModel<out BaseView>
    ) {
        this.viewModel = viewModel
        filePaths = arrayListOf()
        filePaths.add(filePath)
        this.loadingListener = loadingListener
    }

    constructor(
        files: List<String>,
        loadingListener: FilesLoadingListener? = null,
        viewModel: BaseViewModel<out BaseView>
    ) {
        this.viewModel = viewModel
        filePaths = arrayListOf()
        // The list is copied, so any list type works and later changes to it don't alter the
        // expected total.
        filePaths = ArrayList(files)
        this.loadingListener = loadingListener
    }

    /**
     * Call this before upload: onCreate gets the total from filePaths, and the progress and
     * destroy calls only reach a wrapper that is already set.
     */
    fun setLoadingWrapper(wrapper: LoadingCallback?) {
        this.loadingWrapper = wrapper
        wrapper?.onCreate(filePaths.size)
    }

    /**
     * A null base URL returns without any callback, so an attached wrapper is never told to close.
     * An empty path list closes the wrapper and shows an error toast instead of uploading.
     */
    fun upload(cloudUrl: String?) {
        if (cloudUrl == null) {
            return
        }
        if (filePaths.isEmpty()) {
            if (loadingWrapper != null) {
                loadingWrapper?.let {
                    it.onDestroy()
                }
            }
            Garnetix.showToast(R.string.error_chat_attach_file)
            return
        }

        for (filePath in filePaths) {
            // A null bitmap means the file could not be decoded as an image, so resizing is
            // skipped and the original file goes to the else branch below.
            val bitmap = BitmapFactory.decodeFile(filePath)
            if (bitmap != null) {
                val imgWidth = bitmap.width
                val imgHeight = bitmap.height

                val file: File
                // Only images with a side above 1024 pixels are rescaled, and the longer side
                // becomes 1024 while the ratio is kept. Example: 3000x2000 gives a ratio of 1.5,
                // so w = 1024 and h = 682, while 2000x3000 gives h = 1024 and w = 682. A square
                // image takes the else branch and becomes 1024x1024.
                if (imgWidth > 1024 || imgHeight > 1024) {
                    val maxSize = 1024
                    val ratio = imgWidth.toFloat() / imgHeight.toFloat()
                    val h: Int
                    val w: Int
                    if (ratio > 1) {
                        w = maxSize
                        h = (w / ratio).toInt()
                    } else {
                        h = maxSize
                        w = (h * ratio).toInt()
                    }

                    // The format is chosen from the path text: any path containing ".png" is
                    // written as PNG and every other path as JPEG, and the format name also
                    // becomes the cache file extension.
                    val compress = if (filePath.contains(".png")) {
                        Bitmap.CompressFormat.PNG
                    } else {
                        Bitmap.CompressFormat.JPEG
                    }

                    // The cache file name is a generated ID followed by "_garnetix." and the
                    // lowercased format name, for example ending in "_garnetix.jpeg".
                    file = File(
                        Garnetix.appContext.cacheDir,
                        "${ColorUtils.createRandomID()}_garnetix.${
                            compress.name.lowercase(
                                Locale.getDefault()
                            )
                        }"
                    )

                    try {
                        val scaleBitmap = Bitmap.createScaledBitmap(bitmap, w, h, true)
                        val normalBitmap = BitmapUtil.getNormalOriented(filePath, scaleBitmap)
                        val outStream: OutputStream = BufferedOutputStream(FileOutputStream(file))
                        // The use block closes the stream even when compress throws. The quality
                        // of 100 only matters for JPEG, because Android ignores the quality value
                        // for PNG.
                        outStream.use { normalBitmap?.compress(compress, 100, it) }
                    } catch (e: IOException) {
                        e.printStackTrace()
                        // A file that could not be written is not uploaded; it counts as a failure.
                        onError()
                        viewModel.onError(e)
                        continue
                    }
                } else {
                    // выложить как есть
                    file = File(filePath)
                }
                // The upload address is the base URL with "upload" appended directly, so cloudUrl
                // must already end with its own separator.
                loadFile("${cloudUrl}upload", createFileEntity(file))
            } else {
                val file = File(filePath)
                loadFile("${cloudUrl}upload", createFileEntity(file))
            }
        }
    }

    /**
     * Success stores the returned data and advances the shared counter, while both failure paths
     * (an error result and the error callback) go through onError. Either way a failed file still
     * moves the progress toward completion.
     */
    private fun loadFile(url: String, file: MultipartBody.Part) {
        viewModel.executeQuery(viewModel.repository.apiLoadFile(url, file), {
            if (it.isError) {
                onError()
                viewModel.onError(it.error)
            } else {
                if (uploadedImages == null) {
                    uploadedImages = arrayListOf()
                }
                uploadedImages?.add(it.data)
                val n = ++loadedCount
                if (loadingWrapper != null) {
                    loadingWrapper?.let {
                        it.onProgress(n, filePaths.size)
                    }
                }
                if (filePaths.size == loadedCount) {
                    if (loadingWrapper != null) {
                        loadingWrapper?.let {
                            it.onDestroy()
                        }
                    }
                    if (loadingListener != null) {
                        loadingListener?.onFilesLoaded(uploadedImages ?: arrayListOf())
                    }
                }
            }
        }, {
            onError()
            viewModel.onError(it)
        })
    }

    /**
     * Wraps the file in a form-data part named "file" that carries the file's own name. The
     * multipart body is built only so its single part can be taken out and passed to apiLoadFile.
     */
    private fun createFileEntity(file: File): MultipartBody.Part =
        MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "file",
                file.name,
                file.asRequestBody("text/plain".toMediaTypeOrNull())
            )
            .build()
            .parts[0]

    /**
     * Counts a failed file as finished. If it was the last one, completion runs the same way as
     * after a success and delivers only the images uploaded so far.
     */
    fun onError() {
        val n = ++loadedCount
        if (loadingWrapper != null) {
            loadingWrapper?.let {
                it.onProgress(n, filePaths.size)
            }
        }
        if (filePaths.size == loadedCount) {
            if (loadingWrapper != null) {
                loadingWrapper?.let {
                    it.onDestroy()
                }
            }
            if (loadingListener != null) {
                loadingListener?.onFilesLoaded(uploadedImages ?: arrayListOf())
            }
        }
    }
}
