/*
 * Shows one service of a company: its name, cost, duration, description, icon, a gallery of work
 * examples and a list of workers with their services. newInstance packs the company, ids, icon and
 * currency into the arguments, and onCreate reads them back into fields. onViewCreated wires the
 * adapters and click listeners. It then either loads the data through query, whose success handler
 * fills the fields and calls setupViews, or calls setupViews directly when service is already set.
 * Clicks either start EntryActivity for a result with the chosen service, or open a text or album
 * screen; when the host is EntryActivity these navigations do nothing.
 */
package ru.garnetix.fragment.service

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.activity.EntryActivity
import ru.garnetix.adapter.GalleryAdapter
import ru.garnetix.adapter.services.WorkerServicesAdapter
import ru.garnetix.fragment.AlbumFragment
import ru.garnetix.fragment.TextFragment
import ru.garnetix.listener.SimpleItemClickListener
import ru.garnetix.migration.common.BlankViewModel
import ru.garnetix.migration.common.ErrorView
import ru.garnetix.migration.common.core.BaseAppFragment
import ru.garnetix.migration.common.getParcelableExtra
import ru.garnetix.migration.data.RepositoryImpl
import ru.garnetix.migration.entity.Company
import ru.garnetix.migration.entity.Currency
import ru.garnetix.migration.entity.Icon
import ru.garnetix.migration.entity.Image
import ru.garnetix.migration.entity.Service
import ru.garnetix.migration.entity.Worker
import ru.garnetix.migration.entity.retrofit.request.ServiceDescriptionRequest
import ru.garnetix.util.AnalyticsHelper
import ru.garnetix.util.DateUtil

/**
 * Acts as click listener for the record and description buttons and as the error view's listener,
 * whose retry callback reruns query.
 */
class ServiceDescriptionFragment : BaseAppFragment(), View.OnClickListener, ErrorView.ErrorListener {

    companion object {

        @JvmStatic
        fun newInstance(company: Company?, currency: Currency?, serviceID: Int, icon: Icon?): ServiceDescriptionFragment {
            val bundle = Bundle()
            bundle.putParcelable("beauty_shop", company)
            bundle.putInt("service_id", serviceID)
            // A null company gives id 0, and is_worker is true only when company.isWorker is
            // exactly true.
            bundle.putInt("bsID", company?.id ?: 0)
            bundle.putBoolean("is_worker", company?.isWorker == true)
            bundle.putParcelable("image", icon)
            bundle.putParcelable("currency", currency)

            return ServiceDescriptionFragment().apply {
                arguments = bundle
            }
        }
    }

    override val viewModel: BlankViewModel by lazy {
        ViewModelProvider(this)[BlankViewModel::class.java]
    }

    private var company: Company? = null
    private val servicesAdapter by lazy {
        WorkerServicesAdapter(createServicesClickListener())
    }
    /**
     * services and workers are read by the same position i in the services click listener, so a
     * click at i needs an entry at i in both lists.
     */
    private var services = ArrayList<Service>()
    private var workers = ArrayList<Worker>()
    private var imagesURLs = ArrayList<Image>()
    private val albumAdapter by lazy {
        // Opens the album at the clicked index i, passing the whole image list, unless the host is
        // EntryActivity.
        GalleryAdapter { _, i ->
            if (context is EntryActivity) return@GalleryAdapter
            parent.replaceFragment(AlbumFragment.newInstance(i, imagesURLs))
        }
    }

    private var currency: Currency? = null
    private var serviceId = 0
    private var companyId = 0
    private var service: Service? = null
    private var description: String? = null
    private var isWorker = false

    override fun onResume() {
        super.onResume()
        AnalyticsHelper.sendView("Описание услуги", this)
        context.setCurrentTitle(
            company?.titles?.service ?: Garnetix.getStr(R.string.service_description)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        company = arguments?.getParcelable("beauty_shop")
        // The adapter prices rows in the company's currency, while the header cost in setupViews
        // uses the currency argument.
        servicesAdapter.setCurrency(company?.currency)
        isWorker = arguments?.getBoolean("is_worker") ?: false
        serviceId = arguments?.getInt("service_id") ?: 0
        companyId = arguments?.getInt("bsID") ?: 0
        currency = arguments?.getParcelableExtra("currency", Currency::class.java)
    }

    private fun createServicesClickListener() = SimpleItemClickListener { _, i ->
        if (context is EntryActivity) return@SimpleItemClickListener
        // apply changes the Service object held in services itself, overwriting its id and name
        // with those of the loaded service, so the list entry stays changed after the click.
        val selectedService = services[i].apply {
            val s = service
            if (s != null) {
                id = s.id
                name = s.name
            }
        }
        val services = arrayListOf(selectedService)
        @Suppress("DEPRECATION")
        val intent = Intent(activity, EntryActivity::class.java).apply {
            putExtra("beauty_shop", company)
            if (company?.isWorker == true) {
                putExtra("master_id", company?.workerID)
            }
            // This putExtra runs after the workerID one, so the master_id left in the intent is
            // always workers[i].id.
            putExtra("master_id", workers[i].id)
            putParcelableArrayListExtra("services", services)
        }
        // Started from the hosting activity, so the result for request code 2002 goes to that
        // activity's onActivityResult, not to this fragment.
        activity?.startActivityForResult(intent, 2002)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        AnalyticsHelper.sendView("Услуга", this)
        return inflater.inflate(R.layout.fragment_services_description, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Booking is not offered when the screen is already shown inside EntryActivity.
        if (context is EntryActivity) getView()?.findViewById<TextView>(R.id.record_button)?.visibility = View.GONE

        getView()?.findViewById<RecyclerView>(R.id.work_examples)?.adapter = albumAdapter
        if (isWorker) {
            getView()?.findViewById<LinearLayout>(R.id.workers_area)?.visibility = View.GONE
        }
        // Nested scrolling is turned off so the list scrolls along with the surrounding scroll
        // view instead of on its own.
        getView()?.findViewById<RecyclerView>(R.id.workers_list)?.isNestedScrollingEnabled = false
        getView()?.findViewById<RecyclerView>(R.id.workers_list)?.adapter = servicesAdapter
        getView()?.findViewById<RelativeLayout>(R.id.description_button)?.setOnClickListener(this)
        getView()?.findViewById<TextView>(R.id.record_button)?.setOnClickListener(this)

        // service is null after first creation. If the view is recreated while this fragment
        // instance lives on, the loaded fields remain and the screen is rebuilt without a new
        // request.
        if (service == null) {
            query()
        } else {
            setupViews()
        }
    }

    override fun onClick(view: View) {
        if (view.id == net.garnetix.promnem.R.id.record_button) {
            if (context is EntryActivity) return
            @Suppress("DEPRECATION")
            val intent = Intent(activity, EntryActivity::class.java).apply {
                putExtra("beauty_shop", company)
                if (company?.isWorker == true) {
                    putExtra("master_id", company?.workerID)
                }
                putParcelableArrayListExtra("services", arrayListOf(service))
            }
            activity?.startActivityForResult(intent, 2002)
        }

        if (view.id == net.garnetix.promnem.R.id.description_button) {
            // setupViews makes this button visible only when description is non-null.
            parent.replaceFragment(TextFragment.newInstance(description!!))
        }
    }

    private fun setupViews() {
        // The scroll view is shown only once data is present, either after a load or when the
        // fields are reused.
        getView()?.findViewById<NestedScrollView>(R.id.service_view)?.visibility = View.VISIBLE

        if (description != null) {
            getView()?.findViewById<RelativeLayout>(R.id.description_button)?.visibility = View.VISIBLE
            getView()?.findViewById<TextView>(R.id.tvDescription)?.text = description
        }
        getView()?.findViewById<TextView>(R.id.tvWorkersName)?.text =
                company?.titles?.resource ?: Garnetix.getStr(R.string.workers)
        servicesAdapter.setData(services, workers)
        service?.let {
            getView()?.findViewById<TextView>(R.id.tvName)?.text = it.name
            // With floating true, cost 500 and abbr "RUB", this gives the from_ot string, then "
            // 500 RUB". With floating false, the text starts with a space: " 500 RUB".
            getView()?.findViewById<TextView>(R.id.cost)?.text = (if (it.floating) Garnetix.getStr(R.string.from_ot) else "") + " " +
                    it.cost + " " + (currency?.abbr ?: "")
            getView()?.findViewById<TextView>(R.id.time)?.text = DateUtil.getUiTime(it.time, true)
        }
        // An empty gallery hides the examples list instead of showing it empty.
        if (imagesURLs.isEmpty()) {
            getView()?.findViewById<RecyclerView>(R.id.work_examples)?.visibility = View.GONE
        } else {
            albumAdapter.setImagesURLs(imagesURLs)
        }
        // Loads the medium icon with a placeholder, center-cropped, with corners rounded by the
        // margin_12dp dimension.
        getView()?.findViewById<ImageView>(R.id.ivAddIcon)?.let {
            Glide.with(it)
                    .load(service?.icon?.medium)
                    .apply(RequestOptions()
                            .placeholder(Garnetix.getDrwbl(R.drawable.ic_icon_dummy))
                            .transforms(CenterCrop(), RoundedCorners(Garnetix.getDimen(R.dimen.margin_12dp)))
                    )
                    .into(it)
        }
    }

    fun query() {
        // Both an error response and a thrown error go to viewModel.onGlobalError. Only a
        // successful response hides the progress bar and error view here.
        showProgressBar()
        viewModel.executeQuery(
                RepositoryImpl.instance.apiLoadServiceDescription(
                        ServiceDescriptionRequest(serviceId, companyId)
                ), { response ->
            if (response.isError) {
                viewModel.onGlobalError(response.error)
            } else {
                hideProgressBar()
                hideErrorView()

                service = response.data.service
                // The icon from the response is replaced by the icon passed in the arguments.
                service?.icon = arguments?.getParcelableExtra("image", Icon::class.java)
                description = response.data.description
                // A null workerSiblings becomes an empty list. services and the gallery are taken
                // as given, with the gallery empty when service is null.
                workers = response.data.workerSiblings ?: ArrayList()
                services = response.data.services
                imagesURLs = service?.gallery ?: ArrayList()

                setupViews()
            }
        }, { e ->
            viewModel.onGlobalError(e)
        })
    }

    /**
     * Retry from the error view repeats the whole request.
     */
    override fun onReloadView() {
        query()
    }
}
