/*
 * Loads the sessions of one group service through the view model and shows them with a
 * GroupServiceEntryAdapter, keeping the chosen ids in selectedIds. Each change in the adapter
 * arrives through onServiceBookingClick, which replaces selectedIds and shows the next button only
 * while something is chosen. Loaded sessions stay in the fragment, so a recreated view rebuilds
 * the list from them without a new request. The next button sends the company, its currency, the
 * warning and a copy of the ids to the confirm screen.
 */
package ru.garnetix.fragment.groupService.entryTime

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import ru.garnetix.R
import ru.garnetix.fragment.groupService.adapter.GroupServiceEntryAdapter
import ru.garnetix.fragment.groupService.confirmGroupServiceEntry.ConfirmGroupServiceEntryFragment
import ru.garnetix.fragment.groupService.groupServiceItem.GroupServiceFragment
import ru.garnetix.migration.common.ErrorView
import ru.garnetix.migration.common.core.BaseAppFragment
import ru.garnetix.migration.common.getParcelableExtra
import ru.garnetix.migration.entity.Company
import ru.garnetix.migration.entity.groupservice.ServiceBooking

/**
 * The sessions of a group service. The chosen sessions go to ConfirmGroupServiceEntryFragment,
 * which gives back (904, "day_part") the ones still chosen when the user returns.
 */
class GroupServiceEntryTimeFragment : BaseAppFragment(), GroupServiceEntryTimeView,
    ErrorView.ErrorListener, GroupServiceEntryAdapter.ItemClickListener {

    companion object {
        /** Takes the same arguments as GroupServiceFragment, which opens this screen with its own. */
        @JvmStatic
        fun newInstance(company: Company?, id: String?) = GroupServiceEntryTimeFragment().apply {
            // Copies the arguments that GroupServiceFragment builds, so the keys read in onCreate
            // must match that factory.
            arguments = GroupServiceFragment.newInstance(company, id).arguments
        }
    }

    override val viewModel: GroupServiceEntryTimeViewModel by lazy {
        ViewModelProvider(this)[GroupServiceEntryTimeViewModel::class.java]
    }

    private var companyId = 0
    private var serviceId = 0
    private var company: Company? = null
    private var warning: String? = null
    private var sessions: List<ServiceBooking>? = null
    private var selectedIds = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {
            companyId = getInt("bsID")
            // The service id arrives as a string. Null gives 0, and a non-numeric string makes
            // toInt throw.
            serviceId = getString("group_service_id")?.toInt() ?: 0
            company = getParcelableExtra("beauty_shop", Company::class.java)
            // Passed unchanged to the confirm screen.
            warning = getString("message")
        }
    }

    override fun onResume() {
        super.onResume()
        context.showToolbar()
        context.setCurrentTitle(R.string.group_choose_sessions)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_group_service_entry_time, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.btnNext).setOnClickListener {
            // A copy of the ids is sent, so later taps here don't change what the confirm screen
            // got.
            parent.replaceFragment(
                ConfirmGroupServiceEntryFragment.newInstance(company, ArrayList(selectedIds), company?.currency, warning)
            )
        }
        val loaded = sessions
        // Sessions already in memory are shown at once; a request is made only when none have
        // loaded yet.
        if (loaded == null) viewModel.loadSessions(companyId, serviceId) else showSessions(loaded)
    }

    override fun showSessions(sessions: List<ServiceBooking>) {
        this.sessions = sessions
        // The sessions are kept even when the view is gone, so the next onViewCreated can show
        // them.
        val view = view ?: return
        // The rows share the chosen ids, so a new adapter carries the choice.
        view.findViewById<RecyclerView>(R.id.rvSessions).adapter = GroupServiceEntryAdapter(this).apply {
            selectedItemIds = selectedIds
            setCurrency(company?.currency)
            setItems(sessions)
        }
        view.findViewById<View>(R.id.tvEmpty).isVisible = sessions.isEmpty()
        // The next button follows the choice carried over from earlier; it is hidden when nothing
        // is chosen.
        view.findViewById<View>(R.id.btnNext).isVisible = selectedIds.isNotEmpty()
    }

    override fun onServiceBookingClick(selectedItemIds: ArrayList<String>) {
        // The list handed in replaces the field, so the next adapter built in showSessions starts
        // from it.
        selectedIds = selectedItemIds
        view?.findViewById<View>(R.id.btnNext)?.isVisible = selectedIds.isNotEmpty()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 904) {
            // Any other request code is ignored. A missing result or a missing extra clears the
            // choice.
            selectedIds = data?.getStringArrayListExtra("day_part") ?: ArrayList()
        }
    }

    override fun onReloadView() {
        // Reload always requests the sessions again, even when some are already kept.
        viewModel.loadSessions(companyId, serviceId)
    }
}
