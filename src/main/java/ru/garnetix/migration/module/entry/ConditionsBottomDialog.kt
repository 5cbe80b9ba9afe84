/*
 * Shows the text of one ReservationResponse.Condition in a bottom sheet. newInstance puts the
 * condition into the arguments as a Parcelable, and onViewCreated reads it back with the project's
 * getParcelableExtra helper; only its text is shown, not its title.
 */
package ru.garnetix.migration.module.entry

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import ru.garnetix.R
import ru.garnetix.migration.common.BlankViewModel
import ru.garnetix.migration.common.core.BaseBottomDialog
import ru.garnetix.migration.common.getParcelableExtra
import ru.garnetix.migration.entity.retrofit.response.ReservationResponse

/** The conditions a company attaches to a booking (cancellation, prepayment), as a sheet. */
class ConditionsBottomDialog : BaseBottomDialog() {

    /**
     * Used for what the base dialog needs; this sheet holds no logic of its own.
     */
    override val viewModel: BlankViewModel by lazy { ViewModelProvider(this)[BlankViewModel::class.java] }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.dialog_conditions, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing argument gives null, which leaves the text view empty.
        val condition = arguments?.getParcelableExtra(CONDITION, ReservationResponse.Condition::class.java)
        view.findViewById<TextView>(R.id.tvConditions).text = condition?.text
    }

    companion object {
        /**
         * The one key newInstance writes and onViewCreated reads; both must use it.
         */
        private const val CONDITION = "condition"

        @JvmStatic
        fun newInstance(condition: ReservationResponse.Condition) = ConditionsBottomDialog().apply {
            arguments = Bundle().apply { putParcelable(CONDITION, condition) }
        }
    }
}
