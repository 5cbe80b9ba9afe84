/*
 * Shows a company's header (logo, background, schedule, address, links, VIP badge, action buttons)
 * in a bottom sheet and hosts CompanyFragmentV2 below it. newInstance stores a CompanyInfo under
 * "beauty_shop". onCreateView inflates and binds the layout. onViewCreated reads that argument,
 * fills the collapsing header through setupCompanyInfo and swaps in the detail fragment. The
 * buttons open a phone popup leading to CallDialog, a chat flow and a booking flow; chat and
 * booking proceed only after GarnetixUtils.checkAuth returns true.
 */
package ru.garnetix.migration.module.navigation.catalog.map.container

import android.content.DialogInterface
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.PopupMenu
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.activity.EntryActivity
import ru.garnetix.adapter.LinksAdapter
import ru.garnetix.databinding.CollapsingCompanyBinding
import ru.garnetix.databinding.DialogBottomContainerBinding
import ru.garnetix.dialog.CallDialog
import ru.garnetix.fragment.CompanyFragmentV2
import ru.garnetix.fragment.CreateAppointmentDialog
import ru.garnetix.migration.common.BlankViewModel
import ru.garnetix.migration.common.CropTransform
import ru.garnetix.migration.common.core.BaseBottomDialog
import ru.garnetix.migration.common.getParcelableExtra
import ru.garnetix.migration.entity.Company
import ru.garnetix.migration.entity.company.CompanyInfo
import ru.garnetix.util.CreateDialogUtil
import ru.garnetix.util.GarnetixUtils
import ru.garnetix.util.FormatUtils
import ru.garnetix.util.GoogleTabsUtils

class CompanyBottomDialog : BaseBottomDialog() {

    /**
     * Root binding, assigned in onCreateView; companyBinding is its nested collapsing-header
     * binding, so both exist before onViewCreated fills them.
     */
    var binding: DialogBottomContainerBinding? = null

    var companyBinding: CollapsingCompanyBinding? = null

    /**
     * Filled from the "beauty_shop" argument in onViewCreated; stays null when that argument is
     * absent, and the null is then passed on to CompanyFragmentV2.
     */
    var companyInfo: CompanyInfo? = null

    override val viewModel: BlankViewModel by lazy {
        ViewModelProvider(this).get(BlankViewModel::class.java)
    }

    override var isToolbar = true

    override val title = Garnetix.getStr(R.string.places)

    /**
     * The result code is ignored; every code closes the same way.
     */
    override fun closeDialog(code: Int) {
        closeDialog()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The sheet opens collapsed, so the header shows first and the hosted fragment is revealed
        // by expanding.
        setCurrentState(BottomSheetBehavior.STATE_COLLAPSED)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view =
            LayoutInflater.from(context).inflate(R.layout.dialog_bottom_container, container, false)
        binding = DataBindingUtil.bind(view)
        companyBinding = binding?.containerCollapsing
        binding?.lifecycleOwner = this

        return view
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)

        view?.background?.setTint(Garnetix.getClr(R.color.color_window))

        // The header is filled only when the argument parses; without it the views keep their
        // layout defaults.
        arguments?.getParcelableExtra("beauty_shop", CompanyInfo::class.java)?.also { company ->
            companyInfo = company
            setupCompanyInfo()
        }

        // Runs whether or not companyInfo was found.
        replaceFragment(CompanyFragmentV2.newInstance(companyInfo))
    }

    private fun setupCompanyInfo() {
        // Depends on companyInfo being assigned first, which onViewCreated does just before
        // calling this.
        val company = companyInfo ?: return
        companyBinding?.also { binding ->
            Glide.with(binding.ivCompanyIcon)
                .load(company.images?.small)
                .apply(
                    RequestOptions().transforms(
                        CenterCrop(),
                        RoundedCorners(Garnetix.getDimen(R.dimen.margin_12dp))
                    )
                )
                .into(binding.ivCompanyIcon)

            // Falls back to the large company image when no background is set.
            val background = company.background?.big ?: company.images?.big

            Glide.with(binding.ivBackground)
                .load(background)
                .apply(RequestOptions().transforms(CropTransform(2)))
                .into(binding.ivBackground)

            // The arrow appears only for multi-line schedules, e.g. "Mon 9-18\nTue 9-18" splits
            // into 2 lines and shows it; the click listener below is attached either way.
            binding.ivArrow.visibility =
                if (company.scheduleString.lines().size > 1) View.VISIBLE else View.GONE

            binding.llSchedule.setOnClickListener {
                val popupMenu = PopupMenu(context, it)
                company.scheduleString.lines().forEach { line ->
                    popupMenu.menu.add(line)
                }
                // Returning false after dismissing leaves the item click unconsumed.
                popupMenu.setOnMenuItemClickListener {
                    popupMenu.dismiss()
                    return@setOnMenuItemClickListener false
                }
                popupMenu.show()
            }

            binding.ivVip.visibility = if (company.vipStatus) View.VISIBLE else View.GONE

            binding.btnMap.visibility = View.GONE

            binding.btnCall.setOnClickListener {
                // With no phones, nothing is shown.
                if (company.phones.isEmpty()) return@setOnClickListener

                val popupMenu = PopupMenu(context, binding.btnCall)

                company.phones.forEach { phone ->
                    popupMenu.menu.add(FormatUtils.getUIPhone(phone))
                }

                popupMenu.setOnMenuItemClickListener { menuItem ->
                    CallDialog().apply {
                        // The dialog receives the menu title, i.e. the number as formatted by
                        // FormatUtils.getUIPhone, not the raw entry.
                        phone = menuItem.title.toString()
                        show(this@CompanyBottomDialog.context.supportFragmentManager, "CallDialog")
                    }

                    return@setOnMenuItemClickListener true
                }

                popupMenu.show()
            }

            binding.btnChat.setOnClickListener {
                // When checkAuth returns false, the click stops here.
                when (GarnetixUtils.checkAuth(childFragmentManager)) {
                    false -> return@setOnClickListener
                    true -> {}
                }

                CreateDialogUtil(company.ejectCompany()).run {
                    createDialog(viewModel)
                    setDialogListener {
                        // The chat screen replaces content two fragment levels up; if either
                        // parent is null the safe calls skip it.
                        parent?.parent?.replaceFragment(
                            ru.garnetix.fragment.wrapper.ChatWrapper.newInstance(
                                it
                            )
                        )
                    }
                }
            }

            binding.btnRecord.setOnClickListener {
                startRecord(company)
            }

            binding.tvAddress.text = company.addressString

            // Individual workers get a fixed label instead of their schedule.
            binding.tvSchedule.text =
                if (company.isWorker) Garnetix.getStr(R.string.individual_worker) else company.singleSchedule

            binding.rvLinks.adapter = LinksAdapter { _, position ->
                company.links?.get(position)?.run {
                    // The link's value must match Patterns.WEB_URL, but fullLink is what gets
                    // opened.
                    if (Patterns.WEB_URL.matcher(value).matches()) {
                        GoogleTabsUtils.openGoogleTabs(context, fullLink)
                    }
                }
            }

            (binding.rvLinks.adapter as LinksAdapter).setLinks(company.links ?: ArrayList())
        }
    }

    /**
     * Chooses the booking path by company type after checkAuth passes.
     */
    private fun startRecord(company: Company) {
        when (GarnetixUtils.checkAuth(childFragmentManager)) {
            false -> return
            true -> {}
        }
        // Workers go to EntryActivity with request code 2002, for the hosting activity's result
        // handling.
        if (company.isWorker) {
            context.startActivityForResult(
                EntryActivity.getIntent(
                    context,
                    company
                ),
                2002
            )
        } else {
            // Uses the companyInfo field, not the company parameter.
            CreateAppointmentDialog.newInstance(companyInfo)
                .show(childFragmentManager)
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Restores the map title that this sheet's own title (places) replaced.
        context.currentTitle = getString(R.string.map)
    }

    companion object {
        /**
         * The key here must match the one read in onViewCreated.
         */
        fun newInstance(company: CompanyInfo): CompanyBottomDialog {
            return CompanyBottomDialog().apply {
                arguments = Bundle().apply {
                    putParcelable("beauty_shop", company)
                }
            }
        }
    }
}
