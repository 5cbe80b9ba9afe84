package ru.garnetix.migration.entity.retrofit.request

/**
 * Loads one dialog. The chat opens it with its users and messages for a company; the dialogs list
 * refreshes one row (the second form, told apart by its Long [toTimestamp]).
 */
class DialogRequest private constructor() : HashMap<String, String>() {

    constructor(
        dialogId: Int,
        showUsers: Boolean,
        loadMessages: Boolean,
        fromRating: Boolean,
        offset: Int,
        companyId: Int
    ) : this() {
        put("dialog", dialogId.toString())
        put("users", flag(showUsers))
        put("messages", flag(loadMessages))
        put("rating", flag(fromRating))
        put("offset", offset.toString())
        put("company", companyId.toString())
    }

    constructor(
        dialogID: Int,
        updateChat: Boolean,
        isSalon: Boolean,
        showMessages: Boolean,
        size: Int,
        toTimestamp: Long
    ) : this() {
        put("dialog", dialogID.toString())
        put("update", flag(updateChat))
        put("salon", flag(isSalon))
        put("messages", flag(showMessages))
        put("size", size.toString())
        put("to", toTimestamp.toString())
    }
}

internal fun flag(value: Boolean) = if (value) "1" else "0"
