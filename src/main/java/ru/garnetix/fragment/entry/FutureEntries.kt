/*
 * Shows the user's upcoming appointments as a paged list and handles cancelling, moving and
 * opening related screens for them. A Paging object built in onCreate calls query whenever more
 * rows are needed. query appends each page to both the entries list and the adapter, so the two
 * stay in step. update clears both and restarts paging from the first page. Results from other
 * screens come back either through the activity's fragment-result listeners or through
 * onActivityResult, and both paths edit entries and then refresh the adapter.
 */
package ru.garnetix.fragment.entry

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.dialog.CancelEntryDialog
import ru.garnetix.fragment.wrapper.ChatWrapper
import ru.garnetix.fragment.wrapper.CompanyWrapper
import ru.garnetix.migration.common.BlankViewModel
import ru.garnetix.migration.common.ErrorView
import ru.garnetix.migration.common.getParcelableExtra
import ru.garnetix.migration.entity.Entry
import ru.garnetix.preferences.Preferences
import ru.garnetix.util.AnalyticsHelper
import ru.garnetix.util.DateUtil
import ru.garnetix.util.Paging

class FutureEntries : AbsEntries(), ErrorView.ErrorListener {

    private lateinit var paging: Paging

    override val viewModel: BlankViewModel by lazy {
        ViewModelProvider(this).get(BlankViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        AnalyticsHelper.sendView("Записи", this)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The listeners sit on the activity's fragment manager with this fragment as lifecycle
        // owner, so they stop once this fragment is destroyed.
        registerCancelConfirm()
        registerMoveConfirm()
        // The callback ignores its limit and offset arguments because query reads the current
        // window from paging itself.
        paging = Paging { limit, offset ->
            query() }
    }

    private fun registerMoveConfirm() {
        requireActivity().supportFragmentManager.setFragmentResultListener("move", this) { _, bundle ->
            runMove()
        }
    }

    private fun registerCancelConfirm() {
        // The bundle must carry the Entry under "entry". A missing value reaches startCanceling as
        // null, which then shows nothing.
        requireActivity().supportFragmentManager.setFragmentResultListener("cancel", this) { _, bundle ->
            startCanceling(getParcelableExtra(
                bundle,
                "entry",
                Entry::class.java))
        }
    }


    fun query() {
        // The spinner is shown only for the first page. Later pages load under rows that are
        // already visible.
        if (entries.isEmpty()) showProgressBar()
        viewModel.executeQuery(
            viewModel.repository.apiLoadAppointments(paging.limit, paging.offset),
            success = { response ->
                if (response.isError) {
                    // Passing whether the list is empty lets the view model choose between a full
                    // error state and a paging-only error.
                    viewModel.onPagingError(response.error, entries.isEmpty())
                    // An auth failure also asks the parent EntriesFragment to show its login
                    // layout. The safe cast leaves this a no-op under any other parent.
                    if (response.error.isAuthError)
                        (parentFragment as EntriesFragment?)?.showAuthLayout()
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
                if (viewModel.getApiError(it).isAuthError)
                    (parentFragment as EntriesFragment?)?.showAuthLayout()
            },
        )
    }

    override fun cancelEntry(entry: Entry?) {
        // Entries with rule set first show RuleDialog. All other entries, including null, go
        // straight to startCanceling.
        if (entry != null && entry.rule) {
            val ruleDialog = RuleDialog.newInstance(true, entry)
            ruleDialog.show(childFragmentManager)
        } else {
            startCanceling(entry)
        }
    }


    fun startCanceling(entry: Entry?) {
        if (entry != null) {
            val cancelEntryDialog = CancelEntryDialog()
            cancelEntryDialog.header = Garnetix.getStr(R.string.attention)
            cancelEntryDialog.message =
                Garnetix.getStr(R.string.cancel_entry_message,
                entry.company?.name, DateUtil.createUIDate(entry.millisStart))
            cancelEntryDialog.show(childFragmentManager, "CancelEntryDialog")
        }
    }

    override fun openChat(args: Bundle?) {
        if (args != null) parent?.parent?.replaceFragment(ChatWrapper.newInstance(args))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both lists use the future_visit_list id. setPast(false) tells the shared adapter which
        // kind of rows it is drawing.
        requireView().findViewById<RecyclerView>(R.id.future_visit_list).adapter = adapter
        adapter.setPast(false)

        // Paging is bound only for an authenticated user, so a signed-out user triggers no loads.
        if (Preferences.getInstance().isUserAuthenticated) {
            paging.bindRecyclerView(requireView().findViewById<RecyclerView>(R.id.future_visit_list))
            // Rows already in entries when the view is rebuilt are pushed back into the adapter
            // rather than fetched again.
            if (entries.isNotEmpty()) {
                requireView().findViewById<RecyclerView>(R.id.future_visit_list).isVisible = true
                adapter.setEntries(entries)
            }
        }
    }

    override fun itemClick(position: Int) {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == EntriesFragment.ENTRIES_CODE) {
            // Results that arrive after the fragment is detached are dropped before anything
            // touches the list.
            if (!isAdded) return
            val entriesToAdd = data?.getParcelableArrayListExtra<Entry>("super") ?: arrayListOf()
            entriesToAdd.forEach {
                addEntryToNeededPosition(it)
            }
        }

        if (requestCode == AbsEntries.MOVE_CODE) {
            onUpdateCodeReceived(data)
        }

    }

    private fun onUpdateCodeReceived(data: Intent?) {
        // A result without an "entry" extra is ignored.
        val entryToDisplay = data?.getParcelableExtra<Entry>("entry") ?: return
        // Rows are replaced by id. If entries holds ids 1 and 2 and entry 2 comes back moved, the
        // old row 2 is removed, the new one is appended, and the sort puts it back at its date.
        entries.removeIf { it.id == entryToDisplay.id }
        entries.add(entryToDisplay)
        sortByDateOther(entries, true)

        adapter.setEntries(entries)
    }

    override fun update() {
        // Paging is reset before clearing so the following load starts again from the first page.
        paging.reset()
        entries.clear()
        adapter.clear()
        adapter.notifyDataSetChanged()
        paging.load()
    }

    override fun openCompanyFragment(entry: Entry?) {
        // Entries without a company open nothing.
        entry
            ?.company
            ?.let {
                this.parent?.parent?.replaceFragment(CompanyWrapper.newInstance(it.id, it.companyName))
            }
    }

    override fun onReloadView() {
        update()
    }
}
