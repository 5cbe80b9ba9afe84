/*
 * Shows, for each entry source of the parent CreateEntryWrapper, the workers available for that
 * source's first service. It lets the user pick one worker per source before moving on. Worker
 * data is loaded from the server into servicesModel, keyed by service id and then by worker id. On
 * view creation that cache is either reused or reloaded, depending on whether its keys still match
 * the sources. Picks and the next-step check go through the wrapper.
 */
package ru.garnetix.fragment.multientry

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.activity.EntryActivity
import ru.garnetix.adapter.multientry.ServicesWorkerAdapter
import ru.garnetix.databinding.FragmentServicesWorkerBinding
import ru.garnetix.fragment.wrapper.CreateEntryWrapper
import ru.garnetix.migration.common.BlankViewModel
import ru.garnetix.migration.common.ErrorView
import ru.garnetix.migration.common.core.BaseAppFragment
import ru.garnetix.migration.entity.Service
import ru.garnetix.migration.entity.retrofit.request.ServiceInfoRequest
import ru.garnetix.migration.entity.retrofit.response.ServiceInfoResponse
import ru.garnetix.util.AnalyticsHelper

//Страница выбора мастеров, к которым пользователь хочет записаться
class MultipleWorkerFragment : BaseAppFragment(), Toolbar.OnMenuItemClickListener,
	ErrorView.ErrorListener {

	private var binding: FragmentServicesWorkerBinding? = null

	override val viewModel: BlankViewModel by lazy {
		ViewModelProvider(this)[BlankViewModel::class.java]
	}

	/**
	 * Outer key is a service id and inner key is a worker id. Insertion order matters, because
	 * isNeedToUpdate compares the keys by position with the order of the sources. The field
	 * outlives the view, so returning to this page can reuse it.
	 */
	private var servicesModel: LinkedHashMap<Int, HashMap<Int, Service>> = linkedMapOf()
	/**
	 * Null when there is no parent fragment, in which case every wrapper call here is skipped.
	 */
	val wrapper: CreateEntryWrapper?
		get() = parentFragment as CreateEntryWrapper?

	override fun onResume() {
		super.onResume()
		context.setCurrentTitle(Garnetix.getStr(R.string.choose_workers))
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		binding = FragmentServicesWorkerBinding.inflate(inflater, container, false)
		AnalyticsHelper.sendView("Выбор мастеров: несколько записей", this)
		return binding!!.root
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setHasOptionsMenu(true)
	}

	private fun createItemClickListener(): ServiceWorkerClick {
		return object : ServiceWorkerClick {
			override fun onServiceChangeClick(service: Service, position: Int) {

			}

			override fun onMove() {
				wrapper?.clearState()
			}

			override fun onServiceWorkerClick(position: Int, workerID: Int) {
				// Finds the chosen worker's Service through the first service id of the source at
				// this position. If any link in the chain is null, a null Service is passed on.
				wrapper?.setWorker(position, workerID, servicesModel[wrapper?.sources?.get(position)?.services?.get(0)?.id]?.get(workerID))
			}
		}
	}

	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		super.onCreateOptionsMenu(menu, inflater)
		context.getToolbar().setOnMenuItemClickListener(this)
		inflater.inflate(R.menu.next_menu, menu)
	}

	override fun onMenuItemClick(item: MenuItem): Boolean {
		if (wrapper?.validateServicesAndWorkers() == true) {
			wrapper?.nextStep()
		} else {
			Garnetix.showToast(Garnetix.getStr(R.string.workers_is_not_checked))
		}
		// Returning false reports the menu item as not consumed.
		return false
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		if (isNeedToUpdate()) {
			servicesModel.clear()
			query()
		} else {
			setupView()
		}
	}

	private fun query() {
		val list = ArrayList<Service>()
		// Only the first service of each non-empty source goes into the request.
		wrapper?.sources?.forEach { if (it.services.isNotEmpty()) list.add(it.services[0]) }
		showProgressBar()
		viewModel.executeQuery(
			viewModel.repository.apiLoadServiceInfo(
				ServiceInfoRequest(
					context.companyId, context.discountID, list
				)
			),
			{ response: ServiceInfoResponse ->
				if (response.isError) {
					// Returns before the cache is replaced. After a clear in onViewCreated it
					// stays empty, so the next view creation queries again.
					viewModel.onGlobalError(response.error)
					return@executeQuery
				}
				hideProgressBar()
				hideErrorView()
				// Unchecked cast; the response's key order becomes the cache order that
				// isNeedToUpdate checks.
				servicesModel = response.data as LinkedHashMap<Int, HashMap<Int, Service>>
				for ((i, service) in list.withIndex()) {
					val hashMap = servicesModel[service.id]
					// A service missing from the response gets an empty worker list.
					val workerIds = hashMap?.keys?.toMutableList() ?: arrayListOf()
					service.workerIDs = ArrayList(workerIds)
					// Auto-selects a sole worker: if service 5 maps only to worker 12, workerIDs
					// is [12] and setWorker(i, 12, that worker's Service) runs.
					if (service.workerIDs.size == 1) wrapper?.setWorker(i, service.workerIDs[0], hashMap?.get(service.workerIDs[0]))
				}
				setupView()
			}, { viewModel.onGlobalError(it) })
	}

	private fun isNeedToUpdate(): Boolean {
		val cachedIds = ArrayList<Int>()
		for (key in servicesModel.keys) cachedIds.add(key)
		// An empty cache always forces a reload.
		if (cachedIds.isEmpty()) return true
		val selectedIds = ArrayList<Int>()
		// Takes the first service of each source, in order, skipping sources with no services as
		// query does. Their ids must match the cached keys in the same order and count, or the
		// data is reloaded.
		wrapper?.sources?.forEach { if (it.services.isNotEmpty()) selectedIds.add(it.services[0].id) }

		if (cachedIds.size == selectedIds.size) {
			for (i in cachedIds.indices) if (cachedIds[i] != selectedIds[i]) return true
		} else {
			return true
		}
		return false
	}

	private fun setupView() {
		val adapter = ServicesWorkerAdapter(
			context.workerList, binding?.servicesList,
			createItemClickListener(), context.company?.currency
		)
		// The adapter receives its data before it is attached to the list.
		adapter.setServicesWorkers(servicesModel)
		wrapper?.sources?.let { adapter.setEntries(it) }
		binding?.servicesList?.adapter = adapter
	}

	override fun getContext(): EntryActivity {
		return activity as EntryActivity
	}

	override fun onDestroyView() {
		// Drops the binding so the destroyed view is not kept; later calls use binding? and do
		// nothing.
		binding = null
		super.onDestroyView()
	}

	override fun onReloadView() {
		// Retry from the error view queries without clearing the cache, which is replaced only on
		// success.
		query()
	}

	interface ServiceWorkerClick {
		fun onMove()
		fun onServiceChangeClick(service: Service, position: Int)
		fun onServiceWorkerClick(position: Int, workerID: Int)
	}
}
