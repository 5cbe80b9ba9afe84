package ru.garnetix.migration.entity.retrofit.request

import ru.garnetix.migration.entity.Example

/** Likes an example, or unlikes it when it is liked already. */
class FavoriteExampleRequest(example: Example) : HashMap<String, String>() {
    init {
        put("id", example.id.toString())
    }
}
