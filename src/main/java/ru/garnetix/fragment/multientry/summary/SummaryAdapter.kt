/*
 * Base for the two summary adapters. It keeps the conditions, currency and workers that every row
 * shows, and builds each SummaryEntryHolder with the shared listener. Subclasses supply the row
 * count and the binding.
 */
package ru.garnetix.fragment.multientry.summary

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import ru.garnetix.R
import ru.garnetix.migration.entity.Currency
import ru.garnetix.migration.entity.Worker
import ru.garnetix.migration.entity.retrofit.response.ReservationResponse

/** The summary's rows in either mode: the conditions, currency and workers they show. */
abstract class SummaryAdapter(private val listener: SuperEntrySummary.ChangeEntryListener) :
    RecyclerView.Adapter<SummaryEntryHolder>() {

    @JvmField protected var conditions: ArrayList<ReservationResponse.Condition>? = null
    @JvmField protected var currency: Currency? = null
    @JvmField protected var workers = ArrayList<Worker>()

    /**
     * None of these three setters notifies the adapter. Call them before the subclass's data
     * setter, whose notifyDataSetChanged redraws the rows with the new values.
     */
    fun setConditions(conditions: ArrayList<ReservationResponse.Condition>?) {
        this.conditions = conditions
    }

    fun setCurrency(currency: Currency?) {
        this.currency = currency
    }

    fun setWorkers(workers: ArrayList<Worker>) {
        this.workers = workers
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = SummaryEntryHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.list_item_summary_entry, parent, false), listener
    )
}
