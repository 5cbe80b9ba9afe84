/*
 * Shows the user's archived appointments as a paged list, loaded through the same Paging-driven
 * query as the upcoming list but with an extra argument to the load call. Deletion is two-step. A
 * DeleteDialog asks for confirmation, and onActivityResult then runs either a whole-archive clear
 * or the hiding of one row, chosen by request code. On success, entries and the adapter are edited
 * together so the empty-list message matches the data. Unlike the upcoming list, this list shows
 * no first-load spinner and no auth layout on errors.
 */
package ru.garnetix.fragment.entry

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.dialog.DeleteDialog
import ru.garnetix.fragment.wrapper.ChatWrapper
import ru.garnetix.fragment.wrapper.CompanyWrapper
import ru.garnetix.migration.common.BlankViewModel
import ru.garnetix.migration.common.ErrorView
import ru.garnetix.migration.data.RepositoryImpl
import ru.garnetix.migration.entity.Entry
import ru.garnetix.preferences.Preferences
import ru.garnetix.util.AnalyticsHelper
import ru.garnetix.util.Paging

class PastEntries : AbsEntries(), ErrorView.ErrorListener {

    private lateinit var paging: Paging

    override val viewModel: BlankViewModel by lazy {
        ViewModelProvider(this).get(BlankViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AnalyticsHelper.sendView("Архив", this)

        // The query reads paging.limit and paging.offset directly, so the callback's arguments go
        // unused.
        paging = Paging { _, _ ->
            query() }
    }

    fun query() {
        viewModel.executeQuery(
            RepositoryImpl.getInstance().apiLoadAppointments(paging.limit, paging.offset, 1),
            success = { response ->
                if (response.isError) {
                    // An error response or a failed call is routed to onPagingError with the empty
                    // flag. The list is left as it was, so a retry appends rather than duplicates.
                    viewModel.onPagingError(response.error, entries.isEmpty())
                    return@executeQuery
                }
                hideErrorView()
                hideProgressBar()
                val list = response.data.list
                entries.addAll(list)
                paging.updateState(list.size)
                adapter.addItems(list)

                messageEmptyEntriesBinding?.root?.isVisible = entries.isEmpty()
            },
            error = {
                viewModel.onPagingError(it, entries.isEmpty())
            },
        )
    }

    /**
     * Only shows the confirmation. The archive is cleared in onActivityResult once a DELETE_CODE
     * result arrives.
     */
    fun showClearDialog() {
        val deleteDialog = DeleteDialog()
        deleteDialog.header = Garnetix.getStr(R.string.attention)
        deleteDialog.message = Garnetix.getStr(R.string.hint_clear_archive)
        deleteDialog.show(childFragmentManager, "DeleteDialog")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == DeleteDialog.DELETE_CODE) {
            viewModel.executeQuery(
                viewModel.repository.apiClearArchive(),
                success = { response ->
                    if (response.isError) {
                        // Clearing errors go to the general onError, not the paging error path,
                        // because they are unrelated to loading pages.
                        viewModel.onError(response.error)
                        return@executeQuery
                    }

                    entries.clear()
                    adapter.clear()
                    messageEmptyEntriesBinding?.root?.isVisible = entries.isEmpty()
                },
                error = {
                    viewModel.onError(it)
                }
            )
        }

        // The entry at clickedPosition is kept, so the row removed is the one hidden even if the
        // list changes before the response arrives.
        if (requestCode == REMOVE_ENTRY) {
            val hidden = entries[clickedPosition]
            viewModel.executeQuery(
                RepositoryImpl.getInstance().apiHideEntry(hidden.id),
                success = { response ->
                    if (response.isError) {
                        viewModel.onError(response.error)
                        return@executeQuery
                    }
                    entries.remove(hidden)
                    adapter.setEntries(entries)
                    if (entries.isEmpty()) messageEmptyEntriesBinding!!.root.isVisible = true
                },
                error = {
                    viewModel.onError(it)
                }
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.future_visit_list).adapter = adapter
        // setPast(true) makes the shared adapter draw rows in archive style.
        adapter.setPast(true)
        if (Preferences.getInstance().isUserAuthenticated) {
            paging.bindRecyclerView(requireView().findViewById<RecyclerView>(R.id.future_visit_list))
            // Rows kept in entries from before the view was rebuilt are shown again without a new
            // request.
            if (entries.isNotEmpty()) {
                requireView().findViewById<RecyclerView>(R.id.future_visit_list).isVisible = true
                adapter.setEntries(entries)
            }
        }
    }

    override fun update() {
        // Paging is reset before the lists are emptied so the next load begins from the first
        // page.
        paging.reset()
        entries.clear()
        adapter.clear()
        adapter.notifyDataSetChanged()
        paging.load()
    }

    override fun openCompanyFragment(entry: Entry?) {
        entry
            ?.company
            ?.let {
                this.parent?.parent?.replaceFragment(CompanyWrapper.newInstance(it.id, it.companyName))
            }
    }

    override fun itemClick(position: Int) {}

    override fun openChat(args: Bundle?) {
        if (args != null) parent?.parent?.replaceFragment(ChatWrapper.newInstance(args))
    }

    override fun cancelEntry(entry: Entry?) {
        // The entry argument is not read. The row to hide is looked up later from clickedPosition
        // in onActivityResult.
        val delete = DeleteDialog()
        // This custom code makes the dialog's confirmation land in the REMOVE_ENTRY branch of
        // onActivityResult rather than the whole-archive DELETE_CODE branch.
        delete.customCode = REMOVE_ENTRY
        delete.header = Garnetix.getStr(R.string.attention)
        delete.message = Garnetix.getStr(R.string.hint_delete_entry_archive)
        delete.show(childFragmentManager, "DeleteDialog")
    }

    override fun onReloadView() {
        update()
    }

    companion object {
        /**
         * Request code private to this list that marks a confirmed single-row hide.
         */
        private const val REMOVE_ENTRY = 21335
    }
}
