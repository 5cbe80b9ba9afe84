package ru.garnetix.fragment.entry

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import ru.garnetix.R
import ru.garnetix.activity.EntryActivity
import ru.garnetix.adapter.EntryAdapter
import ru.garnetix.databinding.MessageLoadingErrorBinding
import ru.garnetix.dialog.CancelEntryDialog
import ru.garnetix.migration.common.core.BaseAppFragment
import ru.garnetix.migration.entity.Entry
import ru.garnetix.util.CreateDialogUtil

/**
 * Shared base of the upcoming and past pages: the list, the adapter and the row actions. A page
 * loads its own entries and decides what cancel, chat and company do.
 */
abstract class AbsEntries : BaseAppFragment(), EntryAdapter.OnItemClickListener {

    val entries: ArrayList<Entry> = ArrayList()
    val adapter: EntryAdapter by lazy { EntryAdapter(this) }
    var messageEmptyEntriesBinding: MessageLoadingErrorBinding? = null

    /** The row the last action came from; cancel, hide and move act on it. */
    var clickedPosition = 0

    abstract fun cancelEntry(entry: Entry?)
    abstract fun openChat(args: Bundle?)
    abstract fun itemClick(position: Int)
    abstract fun update()
    abstract fun openCompanyFragment(entry: Entry?)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_entries_list, container, false)
        messageEmptyEntriesBinding = MessageLoadingErrorBinding.bind(view.findViewById(R.id.message_empty_entries))
        return view
    }

    override fun onDestroyView() {
        messageEmptyEntriesBinding = null
        super.onDestroyView()
    }

    fun clear() {
        entries.clear()
        adapter.clear()
    }

    /** Removes the clicked row once the server has cancelled it. */
    fun deleteItem() {
        if (clickedPosition !in entries.indices) return
        entries.removeAt(clickedPosition)
        adapter.setItems(entries)
        messageEmptyEntriesBinding?.root?.isVisible = entries.isEmpty()
    }

    /** Puts an entry among the others by its start time. */
    fun addEntryToNeededPosition(entry: Entry) {
        val index = entries.indexOfFirst { it.millisStart > entry.millisStart }
        if (index < 0) entries.add(entry) else entries.add(index, entry)
        adapter.setItems(entries)
        messageEmptyEntriesBinding?.root?.isVisible = false
    }

    fun sortByDateOther(list: ArrayList<Entry>, ascending: Boolean) {
        if (ascending) list.sortBy { it.millisStart } else list.sortByDescending { it.millisStart }
    }

    /** Opens the booking in move mode for the clicked entry; the moved entry comes back as 1220. */
    fun runMove() {
        val entry = entries.getOrNull(clickedPosition) ?: return
        startActivityForResult(entryIntent(entry, EntryActivity.MOVE_MODE), MOVE_CODE)
    }

    private fun entryIntent(entry: Entry, mode: Int): Intent =
        EntryActivity.getIntent(context, entry.company, mode)
            .putExtra("entry_id", entry.id)
            .putExtra("master_id", entry.workerId)
            .putParcelableArrayListExtra("services", ArrayList(entry.services))

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CancelEntryDialog.CANCEL_CODE && resultCode == Activity.RESULT_OK) {
            entries.getOrNull(clickedPosition)?.let { (parentFragment as EntriesFragment?)?.delete(it.id) }
        }
    }

    override fun onCancelClick(position: Int) {
        if (position < 0) return
        clickedPosition = position
        cancelEntry(entries[position])
    }

    override fun onMoveClick(position: Int) {
        if (position < 0) return
        clickedPosition = position
        val entry = entries[position]
        // Entries with rules show them first; the dialog goes on to "move".
        if (entry.rule) RuleDialog.newInstance(false, entry).show(childFragmentManager) else runMove()
    }

    override fun onRetryClick(position: Int) {
        if (position < 0) return
        // Books the same services again; the new entries come back as 2123 ("super").
        startActivityForResult(entryIntent(entries[position], EntryActivity.RETRY_MODE), EntriesFragment.ENTRIES_CODE)
    }

    override fun onConnectClick(position: Int, view: View) {
        val company = entries.getOrNull(position)?.company ?: return
        CreateDialogUtil(company).apply {
            setDialogListener { openChat(it) }
            createDialog(viewModel)
        }
    }

    override fun onItemClick(position: Int) {
        if (position >= 0) itemClick(position)
    }

    override fun onCompanyClick(position: Int) {
        openCompanyFragment(entries.getOrNull(position))
    }

    override fun onConditionsClick(bindingAdapterPosition: Int) {
        if (bindingAdapterPosition < 0) return
        clickedPosition = bindingAdapterPosition
        RuleDialog.newInstance(false, entries[bindingAdapterPosition]).show(childFragmentManager)
    }

    companion object {
        const val MOVE_CODE = 1220
    }
}
