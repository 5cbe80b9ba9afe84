/*
 * Shows the bookings chosen on an earlier screen so the user can confirm them. The company id,
 * booking ids, currency and optional warning come from the arguments that newInstance builds. Once
 * the view exists, the view model loads the place list and hands the bookings back through
 * updateView into the adapter. The toolbar's next item and the continue button both send each
 * booking's place count, keyed by id, to the view model. On success, entrySuccessCreated clears
 * the back stack and shows the entry dialog.
 */
package ru.garnetix.fragment.groupService.confirmGroupServiceEntry

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import ru.garnetix.R
import ru.garnetix.databinding.FragmentConfirmGroupServiceEntryBinding
import ru.garnetix.dialog.GoToEntryDialog
import ru.garnetix.fragment.groupService.adapter.GroupServiceConfirmEntryAdapter
import ru.garnetix.migration.common.core.BaseAppFragment
import ru.garnetix.migration.common.ErrorView
import ru.garnetix.migration.entity.Company
import ru.garnetix.migration.entity.Currency
import ru.garnetix.migration.entity.groupservice.Booking

class ConfirmGroupServiceEntryFragment : BaseAppFragment(), ConfirmGroupServiceEntryView,
    ErrorView.ErrorListener {
    private var binding: FragmentConfirmGroupServiceEntryBinding? = null
    private var companyId = 0
    override val viewModel: ConfirmGroupServiceEntryViewModel by lazy {
        ViewModelProvider(this).get(ConfirmGroupServiceEntryViewModel::class.java)
    }
    private var warning: String? = null
    private val confirmEntryAdapter: GroupServiceConfirmEntryAdapter by lazy {
        GroupServiceConfirmEntryAdapter()
    }
    private var bookingIds: ArrayList<String> = ArrayList()
    private var currency: Currency? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments fall back to company 0 and an empty id list, so the place-list request
        // still runs with those values.
        companyId = arguments?.getInt("bsID") ?: 0
        warning = arguments?.getString("message")
        bookingIds = arguments?.getStringArrayList("booking_ids") ?: ArrayList()
        currency = arguments?.getParcelable("currency")
        setHasOptionsMenu(true)
    }

    override fun onResume() {
        super.onResume()
        context.setCurrentTitle(getString(R.string.confirm_selection))
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The listener goes on the host activity's toolbar rather than on this menu, and it
        // returns false, so the click is not reported as consumed.
        context.toolbar.setOnMenuItemClickListener { menuItem ->
            val id = menuItem.itemId
            if (id == R.id.next) {
                confirmGroupBooking()
            }
            false
        }
        inflater.inflate(R.menu.next_menu, menu)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentConfirmGroupServiceEntryBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initConfirmEntriesList()
        setListeners()
        setWarning()
    }

    private fun setWarning() {
        // A null or empty warning keeps the warning card hidden.
        if (!warning.isNullOrEmpty()) {
            binding?.warning?.text = warning
            binding?.cardWarning?.visibility = View.VISIBLE
        }
    }

    private fun setListeners() {
        binding?.btnContinue?.setOnClickListener {
            confirmGroupBooking()
        }
    }

    override fun onBackPressed(): Boolean {
        // The ids are rebuilt from the adapter's items, so they are the bookings the place-list
        // response returned, not the ones received in the arguments. For example, if three ids
        // were sent and two bookings came back, two ids go back to the activity under request code
        // 904.
        bookingIds = ArrayList()
        for (item in confirmEntryAdapter.items) {
            bookingIds.add(item.id)
        }
        context.onActivityResult(
            904, Activity.RESULT_OK,
            Intent().putStringArrayListExtra("day_part", bookingIds)
        )
        return super.onBackPressed()
    }

    private fun initConfirmEntriesList() {
        // The currency reaches the adapter before the request starts and before the adapter is
        // attached to the list.
        confirmEntryAdapter.setCurrency(currency)
        viewModel.getPlaceList(companyId, bookingIds)
        binding?.rvConfirmEntries?.adapter = confirmEntryAdapter
    }

    override fun updateView(bookings: List<Booking>) {
        confirmEntryAdapter.items = bookings as MutableList<Booking>
    }

    private fun confirmGroupBooking() {
        // Duplicate booking ids collapse into one key, so the later item's place count overwrites
        // the earlier one.
        val places = HashMap<String, Int>()
        for (item in confirmEntryAdapter.items) {
            places[item.id] = item.placeCount
        }
        viewModel.confirmGroupBooking(companyId, places)
    }

    override fun entrySuccessCreated() {
        // Clearing the back stack first means the confirmation screens are gone by the time the
        // dialog shows.
        parent.clearBackStack()
        GoToEntryDialog.newInstance()
            .show(context.supportFragmentManager)
    }

    override fun onDestroyView() {
        // The binding is released once the view is destroyed, which is why every view access above
        // goes through safe calls.
        binding = null
        super.onDestroyView()
    }

    override fun onReloadView() {
        // A reload repeats the place-list request with the same company and booking ids as the
        // first load.
        viewModel.getPlaceList(companyId, bookingIds)
    }

    companion object {
        fun newInstance(
            company: Company?,
            selectedItemIds: ArrayList<String>,
            currency: Currency?,
            warning: String?
        ): ConfirmGroupServiceEntryFragment {
            val bundle = Bundle()
            bundle.putInt("bsID", company?.id ?: 0)
            bundle.putStringArrayList("booking_ids", selectedItemIds)
            bundle.putParcelable("currency", currency)
            bundle.putString("message", warning)
            bundle.putParcelable("beauty_shop", company)
            val fragment = ConfirmGroupServiceEntryFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
