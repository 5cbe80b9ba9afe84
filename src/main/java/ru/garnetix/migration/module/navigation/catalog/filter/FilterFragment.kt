/*
 * Shows the passed Filter as two checkboxes and a sort radio group. Apply builds a new Filter from
 * those controls, Reset sends a default Filter, and both go through sendResult, which posts the
 * result on the activity's fragment manager and then leaves the screen. A listener must therefore
 * be registered on that manager to get the result.
 */
package ru.garnetix.migration.module.navigation.catalog.filter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RadioGroup
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import ru.garnetix.R
import ru.garnetix.migration.common.BlankViewModel
import ru.garnetix.migration.common.core.BaseAppFragment
import ru.garnetix.migration.common.getParcelableExtra
import ru.garnetix.migration.entity.Category
import ru.garnetix.migration.entity.Filter

/**
 * Edits a copy of the filter; "Apply" and "Reset" return it as the "FILTER" result (key "filter")
 * and go back. The map has no order, so the sort choice is hidden when opened from the map.
 */
class FilterFragment : BaseAppFragment() {

    companion object {
        /**
         * Arguments: the filter to show, a category, and whether the map opened this screen.
         */
        fun newInstance(filter: Filter, category: Category?, fromMap: Boolean = false) =
            FilterFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("filter", filter)
                    putParcelable("category", category)
                    putBoolean("fromMap", fromMap)
                }
            }
    }

    override val viewModel by lazy { ViewModelProvider(this)[BlankViewModel::class.java] }

    override fun onResume() {
        super.onResume()
        context.setCurrentTitle(R.string.filter)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_filter, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Missing arguments fall back to a default Filter.
        val filter = arguments?.getParcelableExtra("filter", Filter::class.java) ?: Filter()
        val onlyVip = view.findViewById<CheckBox>(R.id.cbOnlyVip)
        val workers = view.findViewById<CheckBox>(R.id.cbWorkers)
        val sort = view.findViewById<RadioGroup>(R.id.rgSort)
        onlyVip.isChecked = filter.onlyVip
        workers.isChecked = filter.onlyWorkers
        // Any sort other than SORT_DISTANCE shows as rating.
        sort.check(if (filter.sort == Filter.SORT_DISTANCE) R.id.rbSortDistance else R.id.rbSortRating)
        // Only hidden; the checked button still sets sort on Apply.
        if (arguments?.getBoolean("fromMap") == true) sort.visibility = View.GONE

        view.findViewById<View>(R.id.btnApply).setOnClickListener {
            // Fields of Filter not set below keep their defaults, so nothing outside these
            // controls is carried over from the passed filter.
            sendResult(Filter().apply {
                this.onlyVip = onlyVip.isChecked
                this.onlyWorkers = workers.isChecked
                this.sort = if (sort.checkedRadioButtonId == R.id.rbSortDistance) Filter.SORT_DISTANCE else Filter.SORT_RATING
                // True whenever the result differs from rating-sorted with both boxes unchecked;
                // e.g. only the workers box checked gives true.
                isFilterChanged = this.onlyVip || this.onlyWorkers || this.sort != Filter.SORT_RATING
            })
        }
        // The default Filter is sent with isFilterChanged left at its default.
        view.findViewById<View>(R.id.btnReset).setOnClickListener { sendResult(Filter()) }
    }

    private fun sendResult(filter: Filter) {
        // The activity's fragment manager, not the parent's, carries the result.
        requireActivity().supportFragmentManager.setFragmentResult("FILTER", bundleOf("filter" to filter))
        parent.popBackStack()
    }
}
