/*
 * Shows the home screen as a list of widgets fetched from the server for the current location, and
 * turns clicks on those widgets into navigation. load() clears the adapter and requests the home
 * data. A successful response goes to DashboardWidgetFactory, whose loadable items fill
 * DashboardAdapter before the factory loads their views on the main thread. The init and update
 * flags decide whether onViewCreated, onResume and onReloadView start a load, while activity
 * results and location changes set the flag or load directly. onResume wires the activity's shared
 * toolbar (city, map, search, title listener), and onPause removes the title listener and the
 * dashboard toolbar content.
 */
package ru.garnetix.migration.module.navigation.dashboard

import android.app.Activity
import android.content.Intent
import android.location.Address
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.appbar.AppBarLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.activity.EntryActivity
import ru.garnetix.adapter.dashboard.DashboardAdapter
import ru.garnetix.factory.DashboardWidgetFactory
import ru.garnetix.fragment.CreateAppointmentDialog
import ru.garnetix.fragment.certificates.certificates.CertificatesWrapper
import ru.garnetix.fragment.dashboard.ExamplesFragment
import ru.garnetix.fragment.deal.DealFragment
import ru.garnetix.fragment.wrapper.CompanyWrapper
import ru.garnetix.fragment.wrapper.DiscountWrapper
import ru.garnetix.listener.company.ItemClickListener
import ru.garnetix.listener.company.MoreClickListener
import ru.garnetix.listener.dashboard.BannerClickListener
import ru.garnetix.listener.dashboard.CategoryClickListener
import ru.garnetix.listener.dashboard.CertificatesClickListener
import ru.garnetix.listener.dashboard.CompanyClickListener
import ru.garnetix.listener.dashboard.DashboardEvent
import ru.garnetix.listener.dashboard.EntryClickListener
import ru.garnetix.listener.dashboard.ExamplesClickListener
import ru.garnetix.migration.common.BlankViewModel
import ru.garnetix.migration.common.ErrorView
import ru.garnetix.migration.common.LocationFragment
import ru.garnetix.migration.common.core.BaseActivity
import ru.garnetix.migration.common.getParcelable
import ru.garnetix.migration.common.recycler.LayoutMarginDecoration
import ru.garnetix.migration.data.RepositoryImpl
import ru.garnetix.migration.entity.Category
import ru.garnetix.migration.entity.City
import ru.garnetix.migration.entity.Company
import ru.garnetix.migration.entity.company.CompanyInfo
import ru.garnetix.migration.entity.retrofit.request.HomeRequest
import ru.garnetix.migration.entity.retrofit.response.CompanyShort
import ru.garnetix.migration.module.auth.city.ChooseCityFragment
import ru.garnetix.migration.module.navigation.catalog.CatalogFragment
import ru.garnetix.migration.module.navigation.catalog.map.MapCatalogFragment
import ru.garnetix.util.AnalyticsHelper
import ru.garnetix.util.GarnetixUtils
import ru.garnetix.util.GoogleTabsUtils

class DashboardFragment: LocationFragment(), View.OnClickListener, ErrorView.ErrorListener {
    /**
     * Created on first use and scoped to this fragment. It provides the repository and runs
     * requests through executeQuery.
     */
    override val viewModel by lazy { ViewModelProvider(this).get(BlankViewModel::class.java) }

    private val adapter by lazy { DashboardAdapter() }
    /**
     * First accessed inside load's background coroutine. The factory receives every click listener
     * built by initCallbacks.
     */
    private val factory by lazy {
        DashboardWidgetFactory(initCallbacks())
    }

    /**
     * init stays false until the first load. update marks a pending reload, which runs on the next
     * onViewCreated, onResume or onReloadView.
     */
    private var init = false
    private var update = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setBottomNavigationEnabled(true)
        setCollapsible(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The analytics view is sent each time the view is inflated, so returning from another
        // screen sends it again.
        AnalyticsHelper.sendView("Главный экран", this)
        return inflater.inflate(R.layout.fragment_dashboard, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        context.setCollapsingHeight(Garnetix.getDimen(R.dimen.toolbar_dashboard_height_144dp), false)
        view.findViewById<RecyclerView>(R.id.widgets).isNestedScrollingEnabled = true
        view.findViewById<RecyclerView>(R.id.widgets)?.addItemDecoration(LayoutMarginDecoration(1, Garnetix.getDimen(R.dimen.margin_16dp)))
        view.findViewById<RecyclerView>(R.id.widgets)?.setHasFixedSize(false)
        view.findViewById<RecyclerView>(R.id.widgets)?.adapter = this.adapter
        view.findViewById<View>(R.id.retry_button)?.setOnClickListener(this)
        // The first creation always loads because init is false. Later recreations load only when
        // a reload was flagged.
        update()
    }

    /**
     * Nine listeners for the factory to dispatch widget clicks to. Most replace the current screen
     * through parent, so when parent is null the click does nothing.
     */
    private fun initCallbacks(): ArrayList<DashboardEvent> {
        return arrayListOf(
            companyClick(),
            object : CategoryClickListener {
                override fun onCategoryClicked(category: Category) {
                    parent?.replaceFragment(CatalogFragment.newInstance(category = category))
                }
            },
            examplesClick(),
            EntryClickListener { company ->
                startRecord(company)
            },
            discountListener(),
            moreClick(),
            BannerClickListener { link -> GoogleTabsUtils.openGoogleTabs(context, link) },
            object : CertificatesClickListener {
                override fun onCertificatesClick() {
                    parent?.replaceFragment(CertificatesWrapper.newInstance())
                }
            }
        )
    }

    /**
     * Only the "DealsWidget" tag is handled, and any other tag is silently ignored.
     */
    private fun moreClick() = MoreClickListener { classTag ->
        when (classTag) {
            "DealsWidget" -> {
                parent?.replaceFragment(DiscountWrapper.newInstance())
            }
        }
    }

    /**
     * As in moreClick, only "DealsWidget" items open a screen, here the deal with the given id.
     */
    private fun discountListener() = ItemClickListener { id, classTag ->
        when (classTag) {
            "DealsWidget" -> {
                parent?.replaceFragment(DealFragment.newInstance(id))
            }
        }
    }

    private fun startRecord(item: CompanyShort) {
        val authResult = GarnetixUtils.checkAuth(childFragmentManager)
        // When checkAuth returns false, nothing further happens here.
        if (!authResult) return
        val company = Company(
            id = item.id,
            name = item.name,
            image = item.image,
            categories_id = item.categories
        )
        // Workers go to EntryActivity with request code 2002, which onActivityResult below does
        // not handle. Other companies get an appointment dialog built from only the id and name.
        if (company.isWorker) {
            val intent = EntryActivity.getIntent(context, company)
            context?.startActivityForResult(intent, 2002)
        } else {
            val companyInfo = CompanyInfo()
            companyInfo.id = item.id
            companyInfo.name = item.name
            CreateAppointmentDialog.newInstance(companyInfo)
                .show(childFragmentManager)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 11 returns the chosen city. It is stored in the repository, and the reload
        // is only flagged, not started here. A cancelled choice or one without a city changes nothing.
        if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
            val city = data?.getParcelable("city", City::class.java) ?: return
            viewModel.repository.city = city
            update = true
        }
        // The adapter receives the request code and data and decides what to refresh itself.
        if (requestCode == FAVORITE_CODE) {
            adapter.performActivityResult(requestCode, data)
        }
        if (requestCode == UPDATE_CODE) {
            // Only flags the reload. It runs on the next onResume, onViewCreated or onReloadView.
            update = true
        }
    }

    private fun update() {
        // For example, on a second resume with init true and update false nothing loads, but after
        // UPDATE_CODE sets update it does.
        if (update || !init) load()
    }

    private fun companyClick() = CompanyClickListener { id, name ->
        parent?.replaceFragment(CompanyWrapper.newInstance(id, name))
    }

    private fun examplesClick() = ExamplesClickListener {
        parent?.replaceFragment(ExamplesFragment.newInstance())
    }

    /**
     * The ids are checked independently, and each one maps to a single action.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.retry_button) {
            load()
        }
        if (v.id == R.id.rlCity) {
            parent?.replaceFragment(ChooseCityFragment())
        }
        if (v.id == R.id.menuMapCatalog) {
            parent?.replaceFragment(MapCatalogFragment.newInstance())
        }
    }

    private var latLng: LatLng? = null
    /**
     * The new position is kept in latLng so the next HomeRequest uses it. If calculateRange
     * reports more than 1000.0 from the last stored point, the list reloads at once.
     */
    override fun onLocationChanged(location: Address) {
        latLng = LatLng(location.latitude, location.longitude)
        if (GarnetixUtils.calculateRange(viewModel.repository.lastGeoPoint, latLng) > 1000.0) {
            load()
        }
        // Stored after the comparison, so the next change is measured from this point rather than
        // from the first one.
        viewModel.repository.lastGeoPoint = latLng!!
    }

    /**
     * Sequence number of the newest request, used by the callbacks to drop stale answers.
     */
    private var lastLoad = 0

    private fun load() {
        // Old widgets are cleared before the request, and only the latest request's answer is
        // shown, so the list never mixes two responses.
        adapter.clear()
        showProgressBar()
        // For example, if two loads get 1 and 2 and the first answer arrives late, thisLoad is 1
        // while lastLoad is 2, so that answer is ignored.
        val thisLoad = ++lastLoad
        viewModel.executeQuery(
            viewModel.repository.apiLoadHome(HomeRequest(latLng)),
            {
                if (thisLoad != lastLoad) return@executeQuery
                if (it.isError) {
                    viewModel.onGlobalError(it.error)
                } else {
                    init = true
                    update = false
                    isShown = true
                    // Factory initialisation and filling the adapter run on the IO dispatcher.
                    // loadViews is switched back to the main thread.
                    CoroutineScope(Dispatchers.IO).launch {
                        factory.init(it)
                        for (item in factory.getLoadable()) adapter.add(item)
                        init = true
                        withContext(Dispatchers.Main) {
                            factory.loadViews()
                        }
                    }
                }
            },
            {
                if (thisLoad == lastLoad) viewModel.onGlobalError(it)
            }
        )
        // Set synchronously, so a resume before the answer arrives does not start a second load.
        // After a failed request init also stays true, so only retry, a new flag, a location jump
        // or the first view creation will load again.
        update = false
        init = true
    }

    /**
     * Undoes what onResume attached to the shared activity views, so other screens do not keep
     * dashboard behaviour.
     */
    override fun onPause() {
        super.onPause()
        removeCustomToolbar()
        context.findViewById<AppBarLayout>(R.id.app_bar).removeOnOffsetChangedListener(iconChanger)
    }

    /**
     * Kept as a single instance so the same listener that onResume adds can be removed in onPause.
     */
    private val iconChanger = AppBarLayout.OnOffsetChangedListener {
            layout, verticalOffset ->
        layout.post {
            // The title shows only when fully collapsed. For example, with a scroll range of 300
            // the offset of -300 gives 0. The update is posted so it runs after the current layout
            // pass.
            if (layout.totalScrollRange + verticalOffset == 0) {
                (activity as BaseActivity?)?.setCurrentTitle(Garnetix.getStr(R.string.main))
            } else {
                (activity as BaseActivity?)?.setCurrentTitle("")
            }
        }
    }

    /**
     * Layout that the base fragment inserts into the collapsing toolbar for this screen.
     */
    override val insertCollapsingLayout: Int
        get() = R.layout.collapsing_image

    override fun onResume() {
        super.onResume()
        setNavigationIcon(null)
        context.setCollapsingHeight(Garnetix.getDimen(R.dimen.toolbar_dashboard_height_144dp), false)
        val titleDashboard = context.findViewById<View>(R.id.titleDashboard)
        // Assumes the title's parent is a RelativeLayout, and pushes the title below the status
        // bar.
        titleDashboard.layoutParams = (titleDashboard.layoutParams as RelativeLayout.LayoutParams).apply {
            setMargins(Garnetix.getDimen(R.dimen.margin_16dp), Garnetix.getStatusBarHeight(), 0, 0)
        }
        context.findViewById<AppBarLayout>(R.id.app_bar).addOnOffsetChangedListener(iconChanger)
        context.findViewById<View>(R.id.menuMapCatalog).setOnClickListener(this)
        // The city label is re-read on each resume, so a city stored from request code 11 appears
        // here.
        context.findViewById<TextView>(R.id.tvCity).text = RepositoryImpl.getInstance().city.name
        context.findViewById<View>(R.id.rlCity).setOnClickListener(this)
        // Returns false in every case, so the search action is not consumed after opening the
        // catalog with the typed query.
        context.findViewById<EditText>(net.garnetix.promnem.R.id.etCatalogSearch).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                parent?.replaceFragment(CatalogFragment.newInstance(searchQuery = v.text.toString()))
            }
            false
        }
        Garnetix.hideKeyboard(context)
        // Runs after the toolbar is wired, so a flagged reload starts once the screen is ready.
        update()
    }

    private fun removeCustomToolbar() {
        // Removes the dashboard content view only when the toolbar currently contains it.
        if (context.toolbar.findViewById<View>(R.id.viewDashboardContent) != null) {
            context.toolbar.removeView(context.toolbar.findViewById(R.id.viewDashboardContent))
        }
    }

    override fun onReloadView() {
        update()
    }

    companion object {
        /**
         * Request codes compared in onActivityResult, one for favourites and one for a flagged
         * reload.
         */
        const val FAVORITE_CODE = 2222
        const val UPDATE_CODE = 30332
    }
}
