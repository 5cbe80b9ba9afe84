package ru.garnetix.migration.entity.retrofit.response

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import ru.garnetix.migration.entity.Warning

/**
 * The answer to holding, editing or confirming a time: the held [Data.record] ids, warnings,
 * conditions to accept, and the payment pages ([Data.acquiring], [Data.acquiringV2]) when
 * prepayment is due.
 */
class ReservationResponse : BaseResponse<ReservationResponse.Data>() {
    @Parcelize
    class Data(
        var record: MutableList<Long>? = null,
        var warnings: ArrayList<Warning>? = null,
        var conditions: ArrayList<Condition>? = null,
        var acquiring: String? = null,
        var acquiringV2: String? = null,
        var message: String? = null
    ) : Parcelable

    @Parcelize
    class Condition(var title: String? = null, var text: String? = null) : Parcelable
}
