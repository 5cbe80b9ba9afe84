/*
 * Fills one summary row from a list of entries and wires its buttons to the ChangeEntryListener.
 * The buttons are rebound on every bind, so they act on the indexes passed by the latest bind.
 */
package ru.garnetix.fragment.multientry.summary

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ru.garnetix.R
import ru.garnetix.adapter.multientry.EntryWorkerView
import ru.garnetix.migration.entity.Currency
import ru.garnetix.migration.entity.Entry
import ru.garnetix.migration.entity.retrofit.response.ReservationResponse

/** A summary row: workers and time, services with prices, the comment, conditions and delete. */
class SummaryEntryHolder(view: View, private val listener: SuperEntrySummary.ChangeEntryListener) :
    RecyclerView.ViewHolder(view) {

    val workersView: EntryWorkerView = view.findViewById(R.id.workers_view)
    private val services: TextView = view.findViewById(R.id.tvServices)
    private val comment: TextView = view.findViewById(R.id.tvComment)
    private val commentButton: View = view.findViewById(R.id.comment_button)
    private val conditionsButton: View = view.findViewById(R.id.conditions_button)
    private val deleteButton: View = view.findViewById(R.id.delete_button)

    /** entry and multiEntry are the indexes the comment callback names. */
    fun bind(
        entries: List<Entry>, row: Int, entry: Int, multiEntry: Int, rows: Int,
        conditions: ArrayList<ReservationResponse.Condition>?, currency: Currency?
    ) {
        // Writes one line per service across all entries, using the discounted price when
        // hasDiscount holds. For example, a service Cut with price 1000 and discountPrice 800,
        // under a discount, gives Cut 800 followed by the currency abbreviation. A null price or
        // currency leaves a blank in its place.
        services.text = entries.flatMap { it.services }.joinToString("\n") {
            "${it.name} ${(if (it.hasDiscount()) it.discountPrice else it.price) ?: ""} ${currency?.abbr ?: ""}"
        }
        // Only the first entry's comment is shown; with no entries, none is shown.
        comment.text = entries.firstOrNull()?.comment
        comment.visibility = if (comment.text.isNullOrEmpty()) View.GONE else View.VISIBLE
        commentButton.setOnClickListener { listener.onCommentClicked(entry, multiEntry) }
        // Only the first condition is offered, and the button hides when there is none.
        val condition = conditions?.firstOrNull()
        conditionsButton.visibility = if (condition == null) View.GONE else View.VISIBLE
        conditionsButton.setOnClickListener { condition?.let { listener.onConditionsClicked(it) } }
        // With only one row, the delete button hides, so the last row cannot be deleted from here.
        deleteButton.visibility = if (rows > 1) View.VISIBLE else View.GONE
        deleteButton.setOnClickListener { listener.onDelete(row) }
    }
}
