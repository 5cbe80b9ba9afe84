package ru.garnetix.migration.entity.retrofit.response

/** The dialog's favourite flag after the toggle. */
class FavoriteResponse : BaseResponse<FavoriteResponse.Data>() {
    class Data(var favorite: Boolean = false)
}
