package ru.garnetix.migration.entity.retrofit.request

/** Changes fields of the user's profile. */
class SaveUserRequest private constructor() : HashMap<String, String>() {
    companion object {
        /** Sets the uploaded image [iconId] as the avatar. */
        @JvmStatic
        fun createIconChange(iconId: String): SaveUserRequest = SaveUserRequest().apply { put("icon", iconId) }
    }
}
