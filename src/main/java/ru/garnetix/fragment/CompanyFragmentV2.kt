/*
 * Shows one company's page: a collapsing header with images, schedule, links and action buttons,
 * and a RecyclerView of widgets that CompanyWidgetFactory builds from a CompanyInfo. The company
 * arrives either parcelled in the arguments or as an id, which execute() loads through the view
 * model; setupCompanyInfo fills the header and then calls setupViews, which rebuilds the widget
 * list, the links and the options menu. The factory gets the listeners from initCallback, so
 * widget clicks come back here and are dispatched by tag string to route(), dialogs or the record
 * flow. Inside a CompanyBottomDialog the options menu, toolbar styling and collapsing header are
 * skipped and route() goes three parents up. Review, deletion and favourite results come back
 * through onActivityResult or query callbacks and are passed on to context.onActivityResult.
 */
package ru.garnetix.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.appbar.AppBarLayout

import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.activity.EntryActivity
import ru.garnetix.adapter.CompanyInfoAdapter
import ru.garnetix.adapter.LinksAdapter
import ru.garnetix.databinding.FragmentCompanyBinding
import ru.garnetix.dialog.CallDialog
import ru.garnetix.dialog.DeleteDialog
import ru.garnetix.factory.CompanyWidgetFactory
import ru.garnetix.fragment.certificates.template.CertificateTemplateFragment
import ru.garnetix.fragment.certificates.templates.CertificateTemplatesFragment
import ru.garnetix.fragment.dashboard.ExamplesFragment
import ru.garnetix.fragment.deal.DealFragment
import ru.garnetix.fragment.groupService.entryTime.GroupServiceEntryTimeFragment
import ru.garnetix.fragment.groupService.groupServiceItem.GroupServiceFragment
import ru.garnetix.fragment.groupService.groupServices.GroupServicesFragment
import ru.garnetix.fragment.review.AddReviewFragment
import ru.garnetix.fragment.review.ComplaintBottomDialog
import ru.garnetix.fragment.review.ComplaintFragment
import ru.garnetix.fragment.review.ReviewsFragment
import ru.garnetix.fragment.service.ServiceDescriptionFragment
import ru.garnetix.fragment.service.ServicesFragment
import ru.garnetix.fragment.wrapper.ChatWrapper
import ru.garnetix.fragment.wrapper.CompanyWrapper
import ru.garnetix.fragment.wrapper.DiscountWrapper
import ru.garnetix.fragment.wrapper.WorkerWrapper
import ru.garnetix.listener.company.CollectionClickListener
import ru.garnetix.listener.company.ItemClickListener
import ru.garnetix.listener.company.LinkClickListener
import ru.garnetix.listener.company.MoreClickListener
import ru.garnetix.listener.company.ReviewClickListener
import ru.garnetix.listener.dashboard.DashboardEvent
import ru.garnetix.listener.dashboard.ExamplesClickListener
import ru.garnetix.migration.common.BlankViewModel
import ru.garnetix.migration.common.CropTransform
import ru.garnetix.migration.common.ErrorView
import ru.garnetix.migration.common.core.BaseActivity
import ru.garnetix.migration.common.core.BaseAppFragment
import ru.garnetix.migration.common.recycler.LayoutMarginDecoration
import ru.garnetix.migration.common.getClr
import ru.garnetix.migration.common.getDrwbl
import ru.garnetix.migration.common.getParcelable
import ru.garnetix.migration.common.getParcelableExtra
import ru.garnetix.migration.entity.ImageAdapter
import ru.garnetix.migration.entity.Review
import ru.garnetix.migration.entity.company.CompanyInfo
import ru.garnetix.migration.module.navigation.catalog.map.container.CompanyBottomDialog
import ru.garnetix.migration.module.navigation.dashboard.DashboardFragment
import ru.garnetix.util.CreateDialogUtil
import ru.garnetix.util.GarnetixUtils
import ru.garnetix.util.FormatUtils
import ru.garnetix.util.GoogleTabsUtils
import ru.garnetix.view.company.CompanyWidget
import ru.garnetix.view.company.GroupServicesWidget

class CompanyFragmentV2 : BaseAppFragment(), View.OnClickListener, Toolbar.OnMenuItemClickListener, ErrorView.ErrorListener {

    /**
     * Set in onCreate from the parcelled company's id, or else from the "bsID" argument; used for
     * loading, favourites, complaints and the share text.
     */
    var companyId = 0
    /**
     * Both menu items stay null until onCreateOptionsMenu runs, so every tint call on them uses ?.
     * and does nothing before then.
     */
    var favMenu: MenuItem? = null
    var shareMenu: MenuItem? = null

    /**
     * Built once at construction and again in onCreate; each time it gets a fresh set of the six
     * listeners from initCallback.
     */
    private var factory = CompanyWidgetFactory(initCallback())
    private var widgets: ArrayList<CompanyWidget<*>> = ArrayList()
    /**
     * Null until the arguments carry a parcelled company or the load succeeds; several paths use
     * company!! and need it to be set by then.
     */
    private var company: CompanyInfo? = null
    private var name: String? = null
    /**
     * Remembered by deleteReview so that the DELETE_CODE branch of onActivityResult knows which
     * review to remove once the user confirms.
     */
    private var deletedReview: Review? = null

    private val adapter: CompanyInfoAdapter by lazy { CompanyInfoAdapter() }
    override val viewModel: BlankViewModel by lazy {
        ViewModelProvider(this).get(BlankViewModel::class.java)
    }
    /**
     * The click looks up the link by its position in company.links; with no company or no links
     * nothing opens.
     */
    private val linksAdapter by lazy {
        LinksAdapter { _, position ->
            company?.links?.get(position)?.let { GoogleTabsUtils.openGoogleTabs(context, it.fullLink) }
        }
    }

    /**
     * Cleared in onDestroyView; setupViews returns early while it is null, so a load that finishes
     * after the view is gone leaves the view alone.
     */
    private var binding: FragmentCompanyBinding? = null

    // Switches the toolbar between its expanded (white) and collapsed look
    private val iconChanger = AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
        if (appBarLayout.totalScrollRange + verticalOffset == 0) {
            setupToolbar()
        } else {
            context.toolbar.setTitleTextColor(getClr(context, R.color.white))
            // True only when the grandparent's child back stack is empty; if any fragment in the
            // chain is missing the comparison with 0 is false and the arrow is set.
            val isRoot = parentFragment?.parentFragment?.childFragmentManager?.backStackEntryCount == 0
            if (!isRoot) {
                setNavigationIcon(getDrwbl(context, R.drawable.ic_arrow_back_white_24dp))
            }
            favMenu?.icon?.setTint(getClr(context, R.color.white))
            shareMenu?.icon?.setTint(getClr(context, R.color.white))
        }
    }

    /**
     * Returns 0 unless the parent is a CompanyWrapper; only then is the collapsing_company header
     * layout used.
     */
    override val insertCollapsingLayout: Int
        get() = if (parentFragment !is CompanyWrapper) 0 else R.layout.collapsing_company

    /**
     * Applies the collapsed, default look: dark navigation arrow when not at the root,
     * black_or_white icons and color_text title. onPause also calls it to restore the toolbar
     * before leaving.
     */
    private fun setupToolbar() {
        val isRoot = parentFragment?.parentFragment?.childFragmentManager?.backStackEntryCount == 0
        if (!isRoot) setNavigationIcon(getDrwbl(context, R.drawable.ic_arrow_navigation))
        favMenu?.icon?.setTint(getClr(context, R.color.black_or_white))
        shareMenu?.icon?.setTint(getClr(context, R.color.black_or_white))
        context.toolbar.setTitleTextColor(getClr(context, R.color.color_text))
    }

    override fun onResume() {
        super.onResume()
        name?.let { context.setCurrentTitle(it) }
        // Inside the bottom dialog the title is the only toolbar change; the offset listener and
        // the header are left untouched.
        if (parentFragment is CompanyBottomDialog) {
            return
        }
        name?.let { context.setCurrentTitle(it) }
        val isRoot = parentFragment?.parentFragment?.childFragmentManager?.backStackEntryCount == 0
        // At the root of the back stack there is nothing to go back to, so the navigation icon is
        // removed.
        if (isRoot) setNavigationIcon(null)
        val appBar = context.findViewById<AppBarLayout>(R.id.app_bar)
        // Added on every resume and removed in onPause, so only one copy is registered while the
        // fragment is in the foreground.
        appBar.addOnOffsetChangedListener(iconChanger)
        // Only a company that is already present refills the header here; otherwise execute()'s
        // success callback fills it once the load returns.
        if (company != null && parentFragment != null) {
            parentFragment?.let {
                if (it !is CompanyBottomDialog) {
                    setupCompanyInfo()
                }
            }
        }
        Garnetix.hideKeyboard(context)
    }

    /**
     * Needs company to be non-null (company!! below). The header views are looked up through the
     * activity, so each lookup may return null and is used through ?. or let.
     */
    private fun setupCompanyInfo() {
        val baseActivity = activity as BaseActivity?
        baseActivity?.let {
            widgets = factory.createWidgets(company!!, context)
            val ivCompanyIcon = it.findViewById<ImageView>(net.garnetix.promnem.R.id.ivCompanyIcon)
            ivCompanyIcon?.let { img ->
                Glide.with(baseActivity)
                    .load(company?.images?.small)
                    .apply(
                        RequestOptions()
                            .transforms(
                                CenterCrop(),
                                RoundedCorners(Garnetix.getDimen(R.dimen.margin_12dp))
                            )
                    )
                    .into(img)
            }
            // The background falls back to the big logo image when the company has no background
            // of its own.
            val ivBackground = it.findViewById<ImageView>(net.garnetix.promnem.R.id.ivBackground)
            ivBackground?.let { img ->
                Glide.with(baseActivity)
                    .load(company?.background?.big ?: company?.images?.big)
                    .apply(RequestOptions.bitmapTransform(CropTransform(2)))
                    .into(img)
            }
            val ivArrow = it.findViewById<View>(R.id.ivArrow)
            val ivVip = it.findViewById<View>(net.garnetix.promnem.R.id.ivVip)
            ivVip?.visibility = if (company?.vipStatus == true) View.VISIBLE else View.GONE
            // The arrow shows only for a multi-line schedule: "Mon 9-18\nSat 10-16" splits into 2
            // lines and shows it, while a null schedule counts as 0 lines and hides it.
            ivArrow?.visibility = if ((company?.scheduleString?.lines()?.size ?: 0) > 1) View.VISIBLE else View.GONE
            // Tapping the schedule lists each of its lines in a popup; picking one only closes the
            // popup.
            it.findViewById<View>(R.id.llSchedule)?.setOnClickListener { view ->
                PopupMenu(context, view).let { popupMenu ->
                    company?.scheduleString?.lines()?.forEach { schedule ->
                        popupMenu.menu.add(schedule)
                    }
                    popupMenu.setOnMenuItemClickListener {
                        popupMenu.dismiss()
                        false
                    }
                    popupMenu.show()
                }
            }
            it.findViewById<View>(R.id.btnMap)?.setOnClickListener { startMap() }
            it.findViewById<View>(R.id.btnCall)?.setOnClickListener { showPhones(it) }
            it.findViewById<View>(R.id.btnChat)?.setOnClickListener { startChat() }
            it.findViewById<View>(R.id.btnRecord)?.setOnClickListener { startRecord() }
            it.findViewById<TextView>(net.garnetix.promnem.R.id.tvAddress)?.text = company?.addressString
            // A worker shows the fixed individual_worker label in place of the schedule.
            it.findViewById<TextView>(R.id.tvSchedule)?.text = if (company?.isWorker == true) Garnetix.getStr(R.string.individual_worker) else company?.singleSchedule
            it.findViewById<RecyclerView>(R.id.rvLinks)?.adapter = linksAdapter
            linksAdapter.links = company?.links ?: ArrayList()
            // Header height depends on whether the links list exists: 304dp when company.links is
            // null and 362dp when it is non-null, even if it is empty.
            if (parentFragment != null && parentFragment !is CompanyBottomDialog) {
                if (company?.links == null) {
                    context.setCollapsingHeight(
                        Garnetix.getDimen(R.dimen.toolbar_company_height_304dp), false
                    )
                    baseActivity.enableCollapsing(true)
                } else {
                    context.setCollapsingHeight(
                        Garnetix.getDimen(R.dimen.toolbar_company_height_362dp), false
                    )
                    baseActivity.enableCollapsing(true)
                }
            }
        }
        // Runs whether or not the activity is a BaseActivity, so the widget list is built even
        // when the header is skipped.
        setupViews()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The options menu exists only when there is a parent fragment and that parent is not the
        // bottom dialog.
        setHasOptionsMenu(parentFragment != null && parentFragment !is CompanyBottomDialog)
        val isRoot = parentFragment?.parentFragment?.childFragmentManager?.backStackEntryCount == 0
        if (isRoot) {
            setBottomNavigationEnabled(true)
        }
        if (parentFragment is CompanyWrapper) {
            setCollapsible(true)
        }
        factory = CompanyWidgetFactory(initCallback())
        arguments?.let {
            // A parcelled company under "beauty_shop" wins; otherwise companyId comes from "bsID"
            // and name from "title", matching the two newInstance variants. With the id-only
            // variant company stays null and onViewCreated starts the load.
            company = getParcelableExtra(it, "beauty_shop", CompanyInfo::class.java)
            companyId = company?.id ?: it.getInt("bsID")
            name = company?.name ?: it.getString("title")
        }
    }

    /**
     * The factory receives these six listeners: item, more, link, collection, example and review
     * events all come back to the methods below.
     */
    private fun initCallback(): ArrayList<DashboardEvent> = arrayListOf<DashboardEvent>().apply {
        add(createItemClick())
        add(createMoreClick())
        add(createLinkClick())
        add(createCollectionClickListener())
        add(createExampleClick())
        add(createReviewClick())
    }

    private fun createReviewClick(): ReviewClickListener = object : ReviewClickListener {
        override fun addReview() {
            createReview()
        }

        override fun addComplaint() {
            createComplaint()
        }

        override fun onDeleteClicked(review: Review) {
            deleteReview(review)
        }

        override fun onComplaintClicked(review: Review) {
            contentComplaint(review)
        }

        override fun onItemClicked(position: Int) {
            startReviews(position)
        }

    }

    private fun contentComplaint(review: Review) {
        // Each review action first calls checkAuth; when it returns false nothing else happens.
        if (!GarnetixUtils.checkAuth(childFragmentManager)) return
        ComplaintBottomDialog.newInstance(review = review, companyId = companyId)
            .show(childFragmentManager)
    }

    private fun createReview() {
        if (!GarnetixUtils.checkAuth(childFragmentManager)) return
        // Uses company!!, so the add-review button may only fire once a company is present.
        AddReviewFragment.newInstance(company!!.id).show(childFragmentManager)
    }

    private fun createComplaint() {
        if (!GarnetixUtils.checkAuth(childFragmentManager)) return
        company?.let {
            ComplaintFragment.newInstance(it).show(childFragmentManager)
        }
    }

    /**
     * Deletion takes two steps: the review is stored and DeleteDialog is shown, and the user's
     * confirmation comes back to onActivityResult as DeleteDialog.DELETE_CODE.
     */
    private fun deleteReview(review: Review) {
        deletedReview = review
        val dialog = DeleteDialog()
        dialog.setHeader(Garnetix.getStr(R.string.attention))
        dialog.setMessage(Garnetix.getStr(R.string.hint_delete_review))
        dialog.show(childFragmentManager, "DeleteDialog")
    }

    private fun createLinkClick(): LinkClickListener = LinkClickListener {
        // Only strings that match Patterns.WEB_URL are opened; anything else is ignored.
        if (Patterns.WEB_URL.matcher(it).matches()) {
            GoogleTabsUtils.openGoogleTabs(context, it)
        }
    }

    private fun createExampleClick(): ExamplesClickListener = ExamplesClickListener {
        route(ExamplesFragment.newInstance(company?.ejectCompany()))
    }

    private fun createCollectionClickListener() = object : CollectionClickListener {
        override fun onCollectionClicked(position: Int, collection: ArrayList<out ImageAdapter>) {
            route(AlbumFragment.newInstance(position, collection))
        }
    }

    /**
     * Dispatch by the widget's tag string. What position means depends on the tag: a list index
     * for deals and certificates, a worker id for startWorker, a service id that startServiceInfo
     * compares with service ids, and a string for group services.
     */
    private fun createItemClick(): ItemClickListener = ItemClickListener { position, tag ->
        when (tag) {
            "DiscountsWidget" -> route(DealFragment.newInstance(position))
            "WorkersWidget" -> startWorker(position)
            "ServicesWidget" -> startServiceInfo(position)
            "GroupServicesWidget" -> route(GroupServiceFragment.newInstance(company?.ejectCompany(), position.toString()))
            GroupServicesWidget::class.simpleName -> {
                if (GarnetixUtils.checkAuth(childFragmentManager)) {
                    route(GroupServiceEntryTimeFragment.newInstance(company?.ejectCompany(), position.toString()))
                }
            }
            "CertificatesWidget" -> route(CertificateTemplateFragment.newInstance(company?.ejectCompany(), position))
        }
    }

    private fun startWorker(workerId: Int) {
        route(WorkerWrapper.newInstance(company?.ejectCompany(), workerId))
    }

    /**
     * Separate ifs on distinct tag strings, so at most one action runs; "ReviewsWidget" opens the
     * reviews list at position 0.
     */
    private fun createMoreClick(): MoreClickListener = MoreClickListener { tag ->
        if (tag == "DiscountsWidget") {
            startDiscounts()
        }
        if (tag == "ServicesWidget") {
            startServices()
        }
        if (tag == "ReviewsWidget") {
            startReviews(0)
        }
        if (tag == "GroupServicesWidget") {
            startGroupServices()
        }
        if (tag == "CertificatesWidget") {
            startCertificates()
        }
    }

    private fun startCertificates() {
        route(CertificateTemplatesFragment.newInstance(company?.ejectCompany()))
    }

    private fun startReviews(position: Int) {
        // Passes the whole company rather than ejectCompany() and needs it to be non-null.
        route(ReviewsFragment.newInstance(company!!, position))
    }

    private fun startServices() {
        route(ServicesFragment.newInstance(company?.ejectCompany()))
    }

    private fun startDiscounts() {
        // With no company the discounts screen is opened for id 0.
        route(DiscountWrapper.newInstance(company?.id ?: 0))
    }

    private fun startGroupServices() {
        route(GroupServicesFragment.newInstance(company!!.ejectCompany()))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentCompanyBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    /**
     * Registers this fragment as the toolbar's menu listener. The favourite icon shows isFavorites
     * and is made visible only when a company is present; supportInvalidateOptionsMenu in
     * setupViews and favoriteClick makes this run again.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        context.toolbar.setOnMenuItemClickListener(this)
        inflater.inflate(R.menu.company_menu, menu)
        favMenu = menu.findItem(R.id.like)
        shareMenu = menu.findItem(R.id.share)
        company?.let {
            if (it.isFavorites) {
                favMenu?.setIcon(R.drawable.ic_action_favorites_checked)
            } else {
                favMenu?.setIcon(R.drawable.ic_action_favorites_unchecked)
            }
            favMenu?.isVisible = true
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding?.companyWidgets?.isNestedScrollingEnabled = false
        binding?.companyWidgets?.adapter = adapter
        binding?.companyWidgets?.addItemDecoration(LayoutMarginDecoration(1, Garnetix.getDimen(R.dimen.margin_16dp)))
        binding?.recordButton?.setOnClickListener(this)
        // With no company yet, the load starts; otherwise the widgets are built at once and the
        // header is filled in onResume.
        if (company == null) {
            execute()
        } else {
            setupViews()
        }
    }

    /**
     * On success with isError a global error is reported and the progress bar stays; otherwise the
     * bar is hidden, the company stored with vip cleared, and header and widgets built.
     * onReloadView runs this too.
     */
    private fun execute() {
        viewModel.executeQuery(
            viewModel.repository.apiLoadCompany(companyId),
            success = {
                if (it.isError) {
                    viewModel.onGlobalError(it.error)
                    return@executeQuery
                }
                hideProgressBar()
                company = it.data
                company?.vip = false
                setupCompanyInfo()
            },
            error = { viewModel.onGlobalError(it) }
        )
    }

    /**
     * Rebuilds the widgets from the current company and refreshes adapter items, links and the
     * menu; needs company to be non-null whenever binding is.
     */
    private fun setupViews() {
        if (binding == null) return
        widgets = factory.createWidgets(company!!, context)
        adapter.setItems(widgets)
        linksAdapter.links = company?.links ?: ArrayList()
        context.supportInvalidateOptionsMenu()
        binding?.companyLayout?.visibility = View.VISIBLE
        setupClientInfo()
    }

    /**
     * The client block shows only when the company has clientInfo; otherwise it is hidden. The
     * cashback text is the "before" string followed by the cashback and a percent sign, for
     * example cashback 5 gives "<before> 5%", so it is never empty.
     */
    private fun setupClientInfo() {
        company?.clientInfo?.let {
            val bonus = FormatUtils.getDecimalFormat(it.bonus.balance)
            val balance = FormatUtils.getDecimalFormat(it.balance)
            val percent = String.format("%s %s%%", getString(R.string.before), it.bonus.cashback)
            // A value is written only when its formatted text is non-empty; otherwise the view
            // keeps its layout text.
            if (!TextUtils.isEmpty(bonus)) binding?.tvBonus?.text = bonus
            if (!TextUtils.isEmpty(balance)) binding?.tvBalance?.text = balance
            if (!TextUtils.isEmpty(percent)) binding?.tvCashback?.text = percent
        } ?: run {
            binding?.rlClientInfo?.visibility = View.GONE
        }
    }

    override fun onClick(view: View) {
        if (view.id == net.garnetix.promnem.R.id.record_button) {
            startRecord()
        }
    }

    /**
     * Dispatches on requestCode only; resultCode is not checked in any branch.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            // 88 adds the rating of a newly posted review to the company (taking out the user's
            // previous one, which it replaces), and 8 subtracts the rating of a removed one. Both
            // then pass the result to the widget adapter.
            requestCode == AddReviewFragment.ADD_REVIEW -> {
                val review = data?.let { getParcelable(it, "review", Review::class.java) }
                company?.reviews?.filter { it.my }?.forEach { old -> old.rating?.let { company?.removeRating(it) } }
                review?.rating?.let {
                    company?.addRating(it)
                }
                adapter.performActivityResult(requestCode, data)
            }
            requestCode == ReviewsFragment.DELETE_REVIEW -> {
                val review = data?.let { getParcelable(it, "review", Review::class.java) }
                review?.rating?.let {
                    company?.removeRating(it)
                }
                adapter.performActivityResult(requestCode, data)
            }
            // The returned intent is started again with the company attached; see
            // startEntryByServicesOrWorker.
            requestCode == 2212221 -> startEntryByServicesOrWorker(data)
            // The confirmation removes the stored review on the server (id 0 if none is stored).
            // On success it hides the progress dialog and reports DELETE_REVIEW with the review
            // and "bsID" to context.onActivityResult.
            requestCode == DeleteDialog.DELETE_CODE -> {
                showProgressDialog()
                viewModel.executeQuery(
                    viewModel.repository.apiRemoveReview(deletedReview?.id ?: 0),
                    success = {
                        if (it.isError) {
                            viewModel.onError(it.error)
                            return@executeQuery
                        }
                        hideProgressDialog()
                        val intent = Intent().apply {
                            putExtra("review", deletedReview)
                            putExtra("bsID", arguments?.getInt("bsID"))
                        }
                        context.onActivityResult(ReviewsFragment.DELETE_REVIEW, Activity.RESULT_OK, intent)
                    }, error = {
                        viewModel.onError(it)
                    }
                )
            }
        }
        return
    }

    /**
     * The icon belongs to the first service whose id equals serviceID; if none matches it is null.
     */
    private fun startServiceInfo(serviceID: Int) {
        // send data to service description
        val forCompany = company?.ejectCompany()
        val currency = company?.currency
        //get service
        val icon = company?.services?.list?.firstOrNull {
            it.id == serviceID
        }?.icon
        // call fragment
        route(ServiceDescriptionFragment.newInstance(forCompany, currency, serviceID, icon))
    }

    /**
     * From the bottom dialog the hosting BaseAppFragment sits three parents up; otherwise it is
     * the direct parent. If that parent is null, nothing is routed.
     */
    private fun route(fragment: Fragment) {
        if (parentFragment is CompanyBottomDialog) (parentFragment?.parentFragment?.parentFragment as BaseAppFragment?)?.replaceFragment(fragment)
        else (parentFragment as BaseAppFragment?)?.replaceFragment(fragment)
    }

    /**
     * Adds the company under "beauty_shop" to the returned intent and starts it with request code
     * 2002; with null data nothing starts.
     */
    private fun startEntryByServicesOrWorker(data: Intent?) {
        data?.putExtra("beauty_shop", company?.ejectCompany())
        data?.let { activity?.startActivityForResult(it, 2002) }
    }

    /**
     * Requires sign-in and a company. A worker opens EntryActivity directly; any other company
     * gets the appointment dialog.
     */
    private fun startRecord() {
        if (!GarnetixUtils.checkAuth(childFragmentManager)) return
        val company = company ?: return
        if (company.isWorker) {
            context.startActivityForResult(
                EntryActivity.getIntent(context, company.ejectCompany()), 2002
            )
        } else {
            val dialog = CreateAppointmentDialog.newInstance(this.company)
            dialog.show(childFragmentManager)
        }
    }

    /**
     * Returns early only when the company's phone list is empty; otherwise each phone becomes a
     * popup item.
     */
    private fun showPhones(view: View) {
        company?.let {
            if (it.phones?.isEmpty() == true) {
                return
            }
        }
        PopupMenu(context, view).let { popupMenu ->
            company?.phones?.forEach {
                // Items carry the formatted phone, and createPopupClick reads the title back, so
                // CallDialog gets this formatted text.
                popupMenu.menu.add(FormatUtils.getUIPhone(it))
            }
            popupMenu.setOnMenuItemClickListener(createPopupClick())
            popupMenu.show()
        }
    }

    private fun createPopupClick(): PopupMenu.OnMenuItemClickListener = PopupMenu.OnMenuItemClickListener {
        val phone = it.title.toString()
        CallDialog().run {
            setPhone(phone)
            // Shown on the activity's supportFragmentManager rather than on this fragment's child
            // manager.
            show(this@CompanyFragmentV2.context.supportFragmentManager, "CallDialog")
        }
        true
    }

    private fun startMap() {
        route(MapFragment.newInstance(company))
    }

    /**
     * Needs sign-in and a company (company!!); the dialog utility's listener result is routed to
     * ChatWrapper.
     */
    private fun startChat() {
        if (!GarnetixUtils.checkAuth(childFragmentManager)) return
        val company = company?.ejectCompany()
        CreateDialogUtil(company!!).run {
            createDialog(viewModel)
            setDialogListener { route(ChatWrapper.newInstance(it)) }
        }
    }

    /**
     * Does nothing without a company or sign-in, and returns false in every case.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        if (company == null) return false
        if (!GarnetixUtils.checkAuth(childFragmentManager)) return false
        if (item.itemId == R.id.like) favoriteClick()
        if (item.itemId == R.id.share) {
            val sendIntent = Intent().apply {
                action = Intent.ACTION_SEND
                // With the name "Studio" and companyId 42 the shared text is "Studio
                // link.example/42".
                putExtra(Intent.EXTRA_TEXT, company?.name + " link.example/${companyId}")
                type = "text/plain"
            }
            startActivity(Intent.createChooser(sendIntent, resources.getText(R.string.share)))
        }
        return false
    }

    /**
     * The current flag chooses remove or add. On success the flag flips, the menu is rebuilt,
     * FAVORITE_CODE is sent with the company, and the message follows the new state: false becomes
     * true and shows added_to_favorites.
     */
    private fun favoriteClick() {
        val favorites: Boolean = company?.isFavorites ?: false
        viewModel.executeQuery(
            if (favorites) viewModel.repository.apiRemoveFromFavorites(
                companyId
            ) else viewModel.repository.apiAddToFavorites(companyId),
            success = {
                if (it.isError) {
                    viewModel.onError(it.error)
                    return@executeQuery
                }
                company?.let { c -> c.isFavorites = !c.isFavorites }
                context.supportInvalidateOptionsMenu()
                val intent = Intent().apply { putExtra("beauty_shop", company) }
                context.onActivityResult(DashboardFragment.FAVORITE_CODE, Activity.RESULT_OK, intent)
                showMessage(if (company?.isFavorites == true) R.string.added_to_favorites else R.string.removed_from_favorites)
            },
            error = {
                viewModel.onError(it)
            }
        )
    }

    /**
     * Restores the default toolbar look and removes the offset listener added in onResume before
     * another screen takes the toolbar.
     */
    override fun onPause() {
        super.onPause()
        context.toolbar.setTitleTextColor(Garnetix.getClr(R.color.color_text))
        context.findViewById<AppBarLayout>(R.id.app_bar).removeOnOffsetChangedListener(iconChanger)
        setupToolbar()
    }

    /**
     * The binding is dropped before super so that later callbacks see null and skip view work.
     */
    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    /**
     * Reloading the error view repeats the company load.
     */
    override fun onReloadView() {
        execute()
    }

    companion object {

        /**
         * Only id and title are stored, so the company is loaded in onViewCreated.
         */
        fun newInstance(id: Int, name: String?) = CompanyFragmentV2().apply {
            Bundle().also {
                it.putInt("bsID", id)
                it.putString("title", name)
            }.also { arguments = it }
        }

        /**
         * The parcelled company is used directly, with no load, and supplies id and name in
         * onCreate.
         */
        fun newInstance(company: CompanyInfo?) = CompanyFragmentV2().apply {
            Bundle().also { it.putParcelable("beauty_shop", company) }.also { arguments = it }
        }
    }
}
