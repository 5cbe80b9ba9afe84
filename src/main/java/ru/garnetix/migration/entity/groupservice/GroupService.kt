package ru.garnetix.migration.entity.groupservice

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import ru.garnetix.migration.entity.Currency
import ru.garnetix.migration.entity.Worker

/** A group service (sessions for several clients); [duration] in minutes. */
@Parcelize
class GroupService(
    var id: String? = null,
    var name: String? = null,
    var url: String? = null,
    var image: String? = null,
    var description: String? = null,
    var disable: Boolean = false,
    var cost: Int = 0,
    var costFloating: Boolean = false,
    var currency: Currency? = null,
    var duration: Int = 0,
    var tags: List<String> = ArrayList(),
    var workers: List<Worker>? = null
) : Parcelable
