package ru.garnetix.migration.entity.retrofit.response

import ru.garnetix.migration.common.core.error.ApiError
import ru.garnetix.migration.entity.HistoryVersion

/** Releases, newest first. Callers destructure it as (isError, error, data). */
class HistoryVersionsResponse : BaseResponse<HistoryVersionsResponse.Data>() {
    operator fun component1(): Boolean = isError

    operator fun component2() = error

    operator fun component3() = data

    /** An empty list, not null, by default: the screen fetches when the list is empty. */
    class Data(var list: List<HistoryVersion>? = ArrayList())
}
