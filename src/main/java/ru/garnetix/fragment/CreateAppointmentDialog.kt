/*
 * Bottom sheet that offers three ways to start an appointment with one company: by service, by
 * specialist or by group services. The company arrives as a Parcelable argument. If it has no
 * titles, it is first loaded by id through the view model, and setup then fills the labels, hides
 * options the company does not offer and attaches click handlers. The service and specialist
 * options start EntryActivity for result on the host with request code 2002. The group option
 * replaces the grandparent's fragment with GroupServicesFragment, and every option dismisses the
 * sheet.
 */
package ru.garnetix.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.activity.EntryActivity
import ru.garnetix.fragment.groupService.groupServices.GroupServicesFragment
import ru.garnetix.migration.common.BlankViewModel
import ru.garnetix.migration.common.core.BaseBottomDialog
import ru.garnetix.migration.common.getParcelableExtra
import ru.garnetix.migration.entity.company.CompanyInfo

class CreateAppointmentDialog : BaseBottomDialog() {

    /**
     * Backing value for isToolbar; it starts false.
     */
    private var isToolbarEnabled = false

    /**
     * Replaced by the server copy when execute succeeds.
     */
    var company: CompanyInfo? = null

    override val title = ""

    /**
     * The setter only stores the value in isToolbarEnabled.
     */
    override var isToolbar: Boolean
        get() = isToolbarEnabled
        set(isToolbar) {
            isToolbarEnabled = isToolbar
        }

    private val blankViewModel by lazy { ViewModelProvider(this).get(BlankViewModel::class.java) }
    /**
     * Returns the same lazily created instance on every access.
     */
    override val viewModel: BlankViewModel get() = blankViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_bottom_create_appointment, container, false)
    }

    companion object {
        @JvmStatic
        fun newInstance(company: CompanyInfo?): CreateAppointmentDialog {
            val arguments = Bundle().apply {
                putParcelable("beauty_shop", company)
            }
            return CreateAppointmentDialog().apply { this.arguments = arguments }
        }
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)
        (v.parent as View).setBackgroundColor(Garnetix.getClr(R.color.transparent))
        v.setBackgroundColor(Garnetix.getClr(R.color.transparent))
        // Null arguments leave company null.
        company = if (arguments != null){arguments?.getParcelableExtra("beauty_shop", CompanyInfo::class.java)} else null

        // Without titles the company is loaded from the server first
        if (company?.titles == null) {
            execute()
        } else {
            setup()
        }
    }

    /**
     * The code argument is ignored; every close goes through the no-argument closeDialog.
     */
    override fun closeDialog(code: Int) {
        closeDialog()
    }

    private fun setup() {
        // The titles supply the three option labels; without titles the layout's own text stays.
        company?.titles?.let{ titles ->
            requireView().findViewById<TextView>(R.id.services).text = titles.services
            requireView().findViewById<TextView>(R.id.specialists).text = titles.resources
            requireView().findViewById<TextView>(R.id.groupServices).text = titles.groups
        }

        // A null flag counts as false, so the group option and its separator are hidden.
        if (company?.isGroupServicesEnabled == true) {
            requireView().findViewById<View>(R.id.groupServicesSeparator).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.groupServicesSeparator).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.groupServices).visibility = View.GONE
            requireView().findViewById<View>(R.id.groupServicesSeparator).visibility = View.GONE
        }

        // A company with isMaster true gets no specialists option.
        if (company?.isMaster == true) {
            requireView().findViewById<TextView>(R.id.specialists).visibility = View.GONE
        }

        requireView().findViewById<TextView>(R.id.cancel).setOnClickListener { closeDialog() }

        requireView().findViewById<TextView>(R.id.services).setOnClickListener {
            // The request result goes to the host activity. dismissAllowingStateLoss still
            // dismisses if the host has already saved its state.
            context.startActivityForResult(EntryActivity.getIntent(context, company?.ejectCompany(), EntryActivity.FROM_SERVICE), 2002)
            dismissAllowingStateLoss()
        }

        requireView().findViewById<TextView>(R.id.specialists).setOnClickListener {
            context.startActivityForResult(EntryActivity.getIntent(context, company?.ejectCompany(), EntryActivity.FROM_WORKER), 2002)
            dismissAllowingStateLoss()
        }

        requireView().findViewById<TextView>(R.id.groupServices).setOnClickListener {
            // replaceFragment runs only when company is not null, but the sheet is dismissed
            // either way.
            company?.let {
                parent?.parent?.replaceFragment(
                        GroupServicesFragment.newInstance(company?.ejectCompany())
                )
            }
            dismissAllowingStateLoss()
        }
    }

    private fun execute() {
        viewModel.executeQuery(
                viewModel.repository.apiLoadCompany(company?.id ?: 0),
                {
                    // On an error result setup is skipped, so the labels and click handlers stay
                    // unset.
                    if (it.isError) {
                        return@executeQuery
                    }

                    company = it.data
                    // The loaded company always has isVip set to false before setup runs.
                    company?.isVip = false

                    setup()
                },
                { viewModel.onError(it) }
        )
    }
}
