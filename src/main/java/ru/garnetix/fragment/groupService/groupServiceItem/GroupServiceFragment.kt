/*
 * Shows one group service of a company: it reads the company and service id from the arguments,
 * asks GroupServiceViewModel to load the service, and fills in the image, title, price, tags,
 * description and workers when the view model calls updateView. The loaded GroupService is kept in
 * a field, so a recreated view is filled from it without a new request. The share button sends the
 * service name, company name and URL through a chooser. The record button opens
 * GroupServiceEntryTimeFragment with these same arguments once GarnetixUtils.checkAuth returns
 * true.
 */
package ru.garnetix.fragment.groupService.groupServiceItem

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.databinding.FragmentGroupServiceBinding
import ru.garnetix.fragment.groupService.adapter.GroupServiceTagAdapter
import ru.garnetix.fragment.groupService.adapter.GroupServiceWorkerAdapter
import ru.garnetix.fragment.groupService.entryTime.GroupServiceEntryTimeFragment
import ru.garnetix.migration.common.ErrorView
import ru.garnetix.migration.common.core.BaseAppFragment
import ru.garnetix.migration.common.getParcelableExtra
import ru.garnetix.migration.entity.Company
import ru.garnetix.migration.entity.groupservice.GroupService
import ru.garnetix.util.GarnetixUtils

class GroupServiceFragment() : BaseAppFragment(), GroupServiceView, ErrorView.ErrorListener {

    companion object {
        @JvmStatic
        fun newInstance(company: Company?, id: String?) = GroupServiceFragment().apply {
            // These keys are read back in onCreate. When company is null, "bsID" becomes 0 and the
            // name and message entries are null.
            arguments = bundleOf(
                "bsID" to (company?.id ?: 0),
                "beauty_shop" to company,
                "group_service_id" to id,
                "company_name" to company?.companyName,
                "message" to company?.warning
            )
        }
    }

    private val tagAdapter by lazy { GroupServiceTagAdapter { _, _ -> } }
    override val viewModel: GroupServiceViewModel by lazy { ViewModelProvider(this).get(GroupServiceViewModel::class.java) }
    /**
     * Set in onCreateView and cleared in onDestroyView. Every use goes through ?. so it is skipped
     * while no view exists.
     */
    private var binding: FragmentGroupServiceBinding? = null

    /**
     * Null until updateView first runs. onViewCreated uses it to choose between loading and
     * redrawing.
     */
    private var groupService: GroupService? = null
    private var companyId = 0
    private var companyName: String? = null
    private var company: Company? = null
    private var warning: String? = null
    private var serviceId: String? = null

    private val workerAdapter by lazy { GroupServiceWorkerAdapter {} }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setToolbarEnabled(false)
        arguments?.apply {
            // getInt yields 0 when the key is absent, which matches the fallback newInstance
            // writes.
            companyId = getInt("bsID")
            companyName = getString("company_name")
            company = getParcelableExtra("beauty_shop", Company::class.java)
            warning = getString("message")
            serviceId = getString("group_service_id")
        }
    }

    override fun onResume() {
        super.onResume()
        context.hideToolbar()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentGroupServiceBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding?.apply {
            tags.adapter = tagAdapter
            rvWorkers.adapter = workerAdapter
            btnRecord.background = GarnetixUtils.createBackground(Garnetix.getClr(R.color.colorAccent), 80, 0)
            // These stay hidden until data arrives, and updateView shows them again.
            blur.isGone = true
            tvSpecialistsTitle.isGone = true
            btnRecord.isGone = true
            tvSpecialistsTitle.text = company?.titles?.resources ?: Garnetix.getStr(R.string.workers)
        }
        setListeners()

        if (groupService == null) {
            // A null serviceId is sent as 0, and a non-numeric one makes toInt throw
            // NumberFormatException.
            viewModel.init(companyId, serviceId?.toInt() ?: 0)
        } else {
            groupService?.let { updateView(it) }
        }
    }

    private fun setListeners() {
        binding?.btnBack?.setOnClickListener {
            parent.popBackStack()
        }

        binding?.icShare?.setOnClickListener {
            // Nothing to share until the service has loaded.
            val groupService = groupService ?: return@setOnClickListener
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(
                Intent.EXTRA_TEXT, Garnetix.getStr(
                    R.string.share_service_text, groupService.name,
                    companyName,
                    groupService.url
                )
            )
            sendIntent.type = "text/plain"

            startActivity(
                Intent.createChooser(
                    sendIntent,
                    resources.getText(R.string.share)
                )
            )
        }

        // Created once when the listeners are set, so every tap on record hands over the same
        // instance with this fragment's arguments.
        val entryFromGroupServiceFragment = GroupServiceEntryTimeFragment()
        entryFromGroupServiceFragment.arguments = arguments
        binding?.btnRecord?.setOnClickListener {
            if (GarnetixUtils.checkAuth(childFragmentManager)) {
                parent.replaceFragment(entryFromGroupServiceFragment)
            }
        }
        binding?.btnReadMore?.setOnClickListener {
            binding?.btnReadMore?.isGone = true
            // Lifts the line limit so the whole description shows once the user asks for it.
            binding?.tvDesc?.maxLines = Integer.MAX_VALUE
        }
    }

    @SuppressLint("SetTextI18n")
    override fun updateView(groupService: GroupService) {
        binding?.tvSpecialistsTitle?.isVisible = true
        // Kept so that onViewCreated can redraw from it after the view is recreated.
        this.groupService = groupService
        binding?.apply {

            // A disabled service hides the record button, and an enabled one shows it.
            if (groupService.disable) {
                btnRecord.isGone = true
            } else {
                btnRecord.isVisible = true
            }
            image.let {
                Glide.with(context)
                    .applyDefaultRequestOptions(RequestOptions.noTransformation())
                    .load(groupService.image).into(it)
            }
            blur.isVisible = true

            tvTitle.text = groupService.name

            // Example: with costFloating true, cost 500 and currency abbr "RUB", the text is the
            // from_ot string, then a space, then "500 RUB".
            tvPrice.text =
                (if (groupService.costFloating)
                    Garnetix.getStr(R.string.from_ot) + " "
                else
                    "") + groupService.cost.toString() + " ${groupService.currency?.abbr}"

            tagAdapter.setAll(groupService.tags)
            tvDesc.text = groupService.description
            workerAdapter.setAll(groupService.workers ?: arrayListOf())

            // Show "read more" only when the description got ellipsized
            tvDesc.postDelayed({
                // The layout exists only after the text is measured, hence the delay. binding is
                // read again here because the view may be gone by then.
                val layout = binding?.tvDesc?.layout

                layout?.apply {
                    // With a null layout the button keeps its current visibility.
                    val lines = lineCount
                    binding?.btnReadMore?.isVisible = if (lines > 0) {
                        // Only the last laid-out line is checked, since an end ellipsis under
                        // maxLines lands there.
                        val ellipsisCount = layout.getEllipsisCount(lines - 1)
                        ellipsisCount > 0
                    } else {
                        false
                    }
                }
            }, 50)

        }
    }

    override fun onDestroyView() {
        // Cleared before super so no view reference outlives the view.
        binding = null
        super.onDestroyView()
    }

    override fun onReloadView() {
        // Called by the error view's retry and repeats the same load as onViewCreated.
        viewModel.init(companyId, serviceId?.toInt() ?: 0)
    }

}
