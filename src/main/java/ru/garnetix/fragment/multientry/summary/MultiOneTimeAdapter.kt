/*
 * Binds one summary row per visit, and each row shows every entry of its multi-entry. The row
 * index is passed as the multi-entry index, and 0 as the entry index.
 */
package ru.garnetix.fragment.multientry.summary

import ru.garnetix.migration.entity.MultiEntry

/** The summary in ONE mode: one row per visit. */
class MultiOneTimeAdapter(listener: SuperEntrySummary.ChangeEntryListener) : SummaryAdapter(listener) {

    private var multiEntries = ArrayList<MultiEntry>()

    fun setMultiEntries(multiEntries: ArrayList<MultiEntry>) {
        // Keeps the caller's list itself and redraws all rows.
        this.multiEntries = multiEntries
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: SummaryEntryHolder, position: Int) {
        val multiEntry = multiEntries[position]
        holder.workersView.setData(multiEntry, workers, null)
        holder.bind(multiEntry.entries, position, 0, position, itemCount, conditions, currency)
    }

    override fun getItemCount() = multiEntries.size
}
