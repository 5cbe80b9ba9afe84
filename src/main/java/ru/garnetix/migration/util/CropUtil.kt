package ru.garnetix.migration.util

import android.content.Intent
import ru.garnetix.migration.common.core.BaseActivity

object CropUtil {

    const val PICK_IMAGE = 9988

    /**
     * Opens the system image picker. The result reaches the activity with request code 9988,
     * which passes it on to its fragments.
     */
    @JvmStatic
    fun startImageChooser(context: BaseActivity) {
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
        context.startActivityForResult(intent, PICK_IMAGE)
    }
}
