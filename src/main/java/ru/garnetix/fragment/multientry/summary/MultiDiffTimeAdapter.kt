/*
 * Binds one summary row per entry of the multi-entry given to setModel. The row index is passed as
 * the entry index, and 0 as the multi-entry index.
 */
package ru.garnetix.fragment.multientry.summary

import ru.garnetix.migration.entity.MultiEntry

/** The summary in DIFFERENT mode: one row per entry of the single multi-entry. */
class MultiDiffTimeAdapter(listener: SuperEntrySummary.ChangeEntryListener) : SummaryAdapter(listener) {

    private var model: MultiEntry? = null

    fun setModel(model: MultiEntry) {
        this.model = model
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: SummaryEntryHolder, position: Int) {
        // With no model the count is zero, so this return only guards a late bind.
        val entry = model?.getEntryAt(position) ?: return
        holder.workersView.setData(entry, workers, null)
        holder.bind(arrayListOf(entry), position, position, 0, itemCount, conditions, currency)
    }

    override fun getItemCount() = model?.allSize() ?: 0
}
