package ru.garnetix.fragment.multientry.summary

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import ru.garnetix.R
import ru.garnetix.migration.entity.Currency
import ru.garnetix.migration.entity.MultiEntry
import ru.garnetix.migration.entity.Worker
import ru.garnetix.migration.entity.retrofit.response.ReservationResponse

/** The summary in DIFFERENT mode: one row per entry of the single multi-entry. */
class MultiDiffTimeAdapter(private val listener: SuperEntrySummary.ChangeEntryListener) :
    RecyclerView.Adapter<SummaryEntryHolder>() {

    private var model: MultiEntry? = null
    private var conditions: ArrayList<ReservationResponse.Condition>? = null
    private var currency: Currency? = null
    private var workers = ArrayList<Worker>()

    fun setModel(model: MultiEntry) {
        this.model = model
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
        val entry = model?.getEntryAt(position) ?: return
        holder.workersView.setData(entry, workers, null)
        holder.bind(arrayListOf(entry), position, position, 0, itemCount, conditions, currency)
    }

    override fun getItemCount() = model?.allSize() ?: 0
}
