/*
 * Shows the user's appointment entries in a two-page pager and passes results and push-triggered
 * reloads to the right page. The lazily built adapter holds FutureEntries at index 0 and
 * PastEntries at index 1, and every method reaches a page by those fixed indexes. Turning the page
 * updates isFutureChecked and rebuilds the options menu, so the clear action appears only on the
 * past page. Results that carry an entry id and a type reload that appointment and forward it to
 * one or both pages, while users who are not authenticated get the login message shown.
 */
package ru.garnetix.fragment.entry

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.activity.LoginActivity
import ru.garnetix.adapter.SimplePagerAdapter
import ru.garnetix.databinding.FragmentEntriesPageBinding
import ru.garnetix.databinding.MessageNoAuthEntriesBinding
import ru.garnetix.migration.common.BlankViewModel
import ru.garnetix.migration.common.core.BaseAppFragment
import ru.garnetix.preferences.Preferences
import ru.garnetix.util.AnalyticsHelper

class EntriesFragment : BaseAppFragment(), View.OnClickListener {

    companion object {
        const val ENTRIES_CODE = 2123
    }

    private var binding: FragmentEntriesPageBinding? = null
    private var messageNoAuthEntriesBinding: MessageNoAuthEntriesBinding? = null

    private val viewModelHolder by lazy { ViewModelProvider(this).get(BlankViewModel::class.java) }

    override val viewModel: BlankViewModel get() = viewModelHolder

    /**
     * Starts true because the pager opens on page 0; the menu and its click handler both read it.
     */
    private var isFutureChecked = true

    /**
     * Page order is fixed: index 0 is future entries and index 1 is past entries, as every getItem
     * call assumes.
     */
    private val adapter: SimplePagerAdapter by lazy {
        SimplePagerAdapter(
            childFragmentManager, ArrayList<Fragment>().apply {
                add(FutureEntries())
                add(PastEntries())
            })
    }

    override fun onResume() {
        super.onResume()
        context.currentTitle = Garnetix.getStr(R.string.my_entries)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setBottomNavigationEnabled(true)
        adapter.setTitles(arrayListOf(Garnetix.getStr(R.string.my_entries), Garnetix.getStr(R.string.past_visit)))
    }

    /**
     * Reloads one appointment and sends it as the "entry" extra to pages chosen by type. For "ir"
     * code 113 goes to the past page if the entry is deleted, otherwise to the future page. For
     * "dr" the future page gets 114 and the past page gets 113. For "ur" code 112 goes to the page
     * picked by the deleted flag. Any other type, an error response or a failed request does
     * nothing.
     */
    private fun executePushEntry(entryID: Long, type: String?) {
        viewModel.executeQuery(viewModel.repository.apiLoadAppointment(entryID), success = {
            if (!it.isError) {
                val data = it.data
                val intent = Intent()
                intent.putExtra("entry", data)
                if (type == "ir") {
                    adapter.getItem(if (data.isDeleted) 1 else 0).onActivityResult(113, Activity.RESULT_OK, intent)
                }
                if (type == "dr") {
                    adapter.getItem(0).onActivityResult(114, Activity.RESULT_OK, intent)
                    adapter.getItem(1).onActivityResult(113, Activity.RESULT_OK, intent)
                }
                if (type == "ur") {
                    adapter.getItem(if (data.isDeleted) 1 else 0).onActivityResult(112, Activity.RESULT_OK, intent)
                }
            }
        }, error = {

        })
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater)
        context.toolbar.inflateMenu(R.menu.archive_menu)
        // The clear item is hidden while the future page is selected.
        menu.findItem(R.id.archive_clear).isVisible = !isFutureChecked
        // Only on the past page does a click open its clear dialog; returning false leaves the
        // click unconsumed.
        context.toolbar.setOnMenuItemClickListener {
            if (!isFutureChecked) {
                val fragment = adapter.getItem(1) as PastEntries
                fragment.showClearDialog()
            }

            return@setOnMenuItemClickListener false
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        AnalyticsHelper.sendView("Записи", this)
        binding = FragmentEntriesPageBinding.inflate(inflater, container, false)
        // Kept separately so onViewCreated can wire the auth button and set the message's
        // visibility.
        messageNoAuthEntriesBinding = binding!!.authLayout
        return binding!!.root
    }

    /**
     * requireView throws if the view is gone, so call this only between onCreateView and
     * onDestroyView.
     */
    fun showAuthLayout() {
        requireView().findViewById<View>(R.id.auth_layout).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.entries_layout).visibility = View.GONE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        messageNoAuthEntriesBinding?.authButton?.setOnClickListener(this)
        binding?.indicator?.setBackgroundColor(context.toolbarColor)
        binding?.pager?.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                isFutureChecked = position == 0
                context.supportInvalidateOptionsMenu()
            }
        })
        binding?.pager?.adapter = adapter
        binding?.indicator?.setupWithViewPager(binding?.pager)

        // Resets the "journal" badge for signed-in users; success and error are both ignored.
        if (Preferences.getInstance().isUserAuthenticated) {
            readBadges()
        }

        messageNoAuthEntriesBinding?.root?.visibility = if (Preferences.getInstance().isUserAuthenticated) View.GONE
        else View.VISIBLE

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Without extras nothing is forwarded, not even MOVE_CODE results.
        if (data == null) {
            return
        }
        if (requestCode == ENTRIES_CODE) {
            // The result is forwarded with RESULT_OK whatever resultCode was, unlike the MOVE_CODE
            // branch below.
            adapter.getItem(0).onActivityResult(ENTRIES_CODE, Activity.RESULT_OK, data)
        }
        if (requestCode == AbsEntries.MOVE_CODE) {
            adapter.getItem(0).onActivityResult(requestCode, resultCode, data)
        }
        when (requestCode) {
            112,
            113,
            114 -> executePushEntry(data.getLongExtra("entry_id", 0), data.getStringExtra("type"))
        }
    }

    private fun readBadges() {
        viewModel.executeQuery(viewModel.repository.apiResetBadge("journal"), success = {

        }, error = {

        })
    }

    override fun onClick(view: View) {
        if (view.id == R.id.auth_button) {
            // Started from the host activity with request code 1, so the login result goes to the
            // activity rather than this fragment.
            context.startActivityForResult(
                Intent(
                    context,
                    LoginActivity::class.java
                ), 1
            )
        }
    }

    /**
     * Cancels the appointment behind a progress dialog; on success the future page removes the
     * item through deleteItem, and errors go to viewModel.onError.
     */
    fun delete(entryID: Long) {
        showProgressDialog()
        viewModel.executeQuery(viewModel.repository.apiCancelAppointment(entryID), success = {
            if (it.isError) {
                viewModel.onError(it.error)
            } else {
                hideProgressDialog()
                (adapter.getItem(0) as FutureEntries?)?.deleteItem()
            }
        }, error = { viewModel.onError(it) })
    }

    private fun showAlertDialog(message: String?) {
        AlertDialog.Builder(context)
            .setTitle(R.string.attention)
            .setMessage(message)
            .setPositiveButton(R.string.ok, { dialog, _ ->
                dialog.dismiss()
            }).create().show()
    }

    /**
     * Asks both pages to refresh, future first and then past.
     */
    fun update() {
        (adapter.getItem(0) as AbsEntries?)?.update()
        (adapter.getItem(1) as AbsEntries?)?.update()
    }

    fun clear() {
        (adapter.getItem(0) as AbsEntries?)?.clear()
        (adapter.getItem(1) as AbsEntries?)?.clear()
    }

    /**
     * Bindings are dropped so the destroyed view is not held; the later binding?. calls then do
     * nothing.
     */
    override fun onDestroyView() {
        binding = null
        messageNoAuthEntriesBinding = null
        super.onDestroyView()
    }
}
