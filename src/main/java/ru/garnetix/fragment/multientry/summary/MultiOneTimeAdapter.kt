package ru.garnetix.fragment.multientry.summary

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import ru.garnetix.R
import ru.garnetix.migration.entity.Currency
import ru.garnetix.migration.entity.MultiEntry
import ru.garnetix.migration.entity.Worker
import ru.garnetix.migration.entity.retrofit.response.ReservationResponse

/** The summary in ONE mode: one row per visit. */
class MultiOneTimeAdapter(private val listener: SuperEntrySummary.ChangeEntryListener) :
    RecyclerView.Adapter<SummaryEntryHolder>() {

    private var multiEntries = ArrayList<MultiEntry>()
    private var conditions: ArrayList<ReservationResponse.Condition>? = null
    private var currency: Currency? = null
    private var workers = ArrayList<Worker>()

    fun setMultiEntries(multiEntries: ArrayList<MultiEntry>) {
        this.multiEntries = multiEntries
        notifyDataSetChanged()
    }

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

    override fun onBindViewHolder(holder: SummaryEntryHolder, position: Int) {
        val multiEntry = multiEntries[position]
        holder.workersView.setData(multiEntry, workers, null)
        holder.bind(multiEntry.entries, position, 0, position, itemCount, conditions, currency)
    }

    override fun getItemCount() = multiEntries.size
}
