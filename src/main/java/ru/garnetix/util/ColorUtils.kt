package ru.garnetix.util

import java.util.UUID

object ColorUtils {

    /** A random id for names that must not collide. */
    @JvmStatic
    fun createRandomID(): String = UUID.randomUUID().toString().replace("-", "")
}
