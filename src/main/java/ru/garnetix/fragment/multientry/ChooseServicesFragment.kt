/*
 * Lets the user tick services for a booking inside CreateEntryWrapper, optionally after first
 * picking a worker. When the workers-first flag is set and the wrapper has no worker yet, the list
 * shows the activity's workers. A tap on one stores that worker in the wrapper and loads the
 * services for them. Services load through the view model for the activity's company and discount
 * and the wrapper's worker, and ticks are kept by service id in a set. The toolbar's item hands
 * the ticked services to the wrapper and asks it for the next step.
 */
package ru.garnetix.fragment.multientry

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.activity.EntryActivity
import ru.garnetix.fragment.wrapper.CreateEntryWrapper
import ru.garnetix.migration.common.BlankViewModel
import ru.garnetix.migration.common.ErrorView
import ru.garnetix.migration.common.core.BaseAppFragment
import ru.garnetix.migration.entity.Service

/**
 * The services step of the booking: the company's services to tick. Booking by specialists
 * lists the workers first; a tap on one lists that worker's services.
 */
class ChooseServicesFragment : BaseAppFragment(), Toolbar.OnMenuItemClickListener, ErrorView.ErrorListener {

    override val viewModel: BlankViewModel by lazy { ViewModelProvider(this)[BlankViewModel::class.java] }

    private var list: RecyclerView? = null
    /**
     * Replaced wholesale by each load. The row callbacks read this field when they run, so they
     * index the list the current adapter was built from.
     */
    private var services = ArrayList<Service>()
    /**
     * Ids of ticked services. Ticks are kept by id, not position, so they outlive a reload. Ticked
     * ids absent from the new list are dropped when the choice is sent.
     */
    private val checked = HashSet<Int>()
    /**
     * Read once from the arguments in onCreate; newInstance puts it there.
     */
    private var workersFirst = false

    /**
     * Null when the fragment has no parent; the other steps of the booking talk to the wrapper
     * through this.
     */
    val wrapper: CreateEntryWrapper?
        get() = parentFragment as CreateEntryWrapper?

    override fun getContext(): EntryActivity = activity as EntryActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        workersFirst = arguments?.getBoolean(WORKERS_FIRST) ?: false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_choose_services, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        list = view.findViewById(R.id.services_list)
        list?.layoutManager = LinearLayoutManager(context)
        // Once a worker is chosen, the wrapper's workerId is non-zero, so a recreated view goes
        // straight to the services and not back to the workers.
        if (workersFirst && wrapper?.workerId == 0) showWorkers() else query()
    }

    override fun onResume() {
        super.onResume()
        // Uses the same test as onViewCreated, so on return to this screen the title matches what
        // the list shows.
        context.setCurrentTitle(if (workersFirst && wrapper?.workerId == 0) R.string.choose_worker else R.string.choose_services)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Routes the toolbar's item clicks to this fragment's onMenuItemClick.
        context.toolbar.setOnMenuItemClickListener(this)
        inflater.inflate(R.menu.next_menu, menu)
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        // Keeps the order of the loaded list: with services ids 5, 7, 9 and ticks {9, 5, 42}, the
        // result is [5, 9], and 42 drops out because it was not loaded.
        val chosen = services.filter { checked.contains(it.id) }
        if (chosen.isEmpty()) {
            Garnetix.showToast(R.string.services_is_not_checked)
        } else {
            wrapper?.setServices(chosen)
            wrapper?.nextStep()
        }
        // false reports the click as not consumed.
        return false
    }

    private fun showWorkers() {
        val workers = context.workerList
        // Worker rows never show a tick, and a null username shows as an empty row.
        list?.adapter = RowsAdapter(workers.map { it.username ?: "" }, { false }) { i ->
            wrapper?.chooseWorker(workers[i].id)
            // Without this, the worker title set in onResume would stay until the next resume.
            context.setCurrentTitle(R.string.choose_services)
            query()
        }
    }

    private fun query() {
        showProgressBar()
        viewModel.executeQuery(
            viewModel.repository.apiLoadServices(context.companyId, context.discountID, wrapper?.workerId ?: 0),
            { response ->
                if (response.isError) {
                    // Returns before the list is touched, so the previous adapter stays in place.
                    viewModel.onGlobalError(response.error)
                    return@executeQuery
                }
                hideProgressBar()
                hideErrorView()
                // A missing list becomes an empty one, which shows no rows.
                services = response.data.list ?: ArrayList()
                list?.adapter = RowsAdapter(services.map { it.name ?: "" }, { checked.contains(services[it].id) }) { i ->
                    val id = services[i].id
                    // remove returns false when the id was not ticked, so one tap ticks a row and
                    // the next unticks it.
                    if (!checked.remove(id)) checked.add(id)
                    // Rebinds just this row, so onBindViewHolder reads the new tick state.
                    list?.adapter?.notifyItemChanged(i)
                }
            },
            { viewModel.onGlobalError(it) }
        )
    }

    /**
     * The error view's retry repeats the services load, even in the workers-first case.
     */
    override fun onReloadView() = query()

    /** Rows of checkable text. */
    private class RowsAdapter(
        val titles: List<String>,
        val isChecked: (Int) -> Boolean,
        val click: (Int) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_choose_service, parent, false)
            // An anonymous holder, because binding works straight on itemView and needs no cached
            // views.
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The row layout's root must be a CheckedTextView.
            val row = holder.itemView as CheckedTextView
            row.text = titles[position]
            row.isChecked = isChecked(position)
            // The position is read at click time, so a holder that was reused or moved after
            // binding reports where it is now.
            row.setOnClickListener { click(holder.bindingAdapterPosition) }
        }

        override fun getItemCount() = titles.size
    }

    companion object {
        private const val WORKERS_FIRST = "workers_first"

        @JvmStatic
        fun newInstance(workersFirst: Boolean) = ChooseServicesFragment().apply {
            // The flag lives in the arguments, so it is there again when the fragment is
            // recreated.
            arguments = Bundle().apply { putBoolean(WORKERS_FIRST, workersFirst) }
        }
    }
}
