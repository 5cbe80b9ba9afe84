package ru.garnetix.migration.entity.retrofit.response

import ru.garnetix.migration.entity.Dialog

/** A page of dialogs; the favourites come on the first page. */
class DialogsResponse : BaseResponse<DialogsResponse.Data>() {
    class Data(var favorites: ArrayList<Dialog> = ArrayList(), var dialogs: ArrayList<Dialog> = ArrayList())
}
