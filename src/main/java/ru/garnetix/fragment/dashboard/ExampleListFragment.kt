/*
 * Shows a paged list of Example items: all of them, those of one company when a nonzero company id
 * is passed, or only favorites when the favorite flag is set. newInstance packs the starting list,
 * scroll position, filter flags, saved paging state and currency into the arguments. onCreate and
 * onViewCreated rebuild the screen from those arguments. The paging callback then appends further
 * pages to the examples list and the adapter together. On back, the same values are handed to the
 * host activity so the list can be recreated where the user left it.
 */
package ru.garnetix.fragment.dashboard

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.activity.EntryActivity
import ru.garnetix.adapter.dashboard.ExampleListAdapter
import ru.garnetix.databinding.FragmentExampleListBinding
import ru.garnetix.fragment.wrapper.CompanyWrapper
import ru.garnetix.fragment.wrapper.WorkerWrapper
import ru.garnetix.listener.SimpleItemClickListener
import ru.garnetix.migration.common.BlankViewModel
import ru.garnetix.migration.common.ErrorView
import ru.garnetix.migration.common.core.BaseAppFragment
import ru.garnetix.migration.common.getParcelableArrayListExtra
import ru.garnetix.migration.common.getParcelableExtra
import ru.garnetix.migration.entity.Company
import ru.garnetix.migration.entity.Currency
import ru.garnetix.migration.entity.Example
import ru.garnetix.migration.entity.Image
import ru.garnetix.migration.entity.retrofit.request.ExamplesRequest
import ru.garnetix.migration.entity.retrofit.request.FavoriteExampleRequest
import ru.garnetix.preferences.Preferences
import ru.garnetix.util.AnalyticsHelper
import ru.garnetix.util.Paging

class ExampleListFragment : BaseAppFragment(),
    View.OnClickListener,
    Toolbar.OnMenuItemClickListener,
    ErrorView.ErrorListener {

    /**
     * Created in onCreate and bound to the RecyclerView in onViewCreated, so onCreate must run
     * first.
     */
    private lateinit var paging: Paging
    /**
     * Zero means the list is not tied to a company. It is sent with every page request and changes
     * both the adapter layout and what a tap on the company area opens.
     */
    private var companyId: Int = 0
    /**
     * True means only favorites are listed. Un-favoriting an item then removes it instead of
     * updating its counter.
     */
    private var favorite = false
    /**
     * Null between onDestroyView and the next onCreateView, which is why request callbacks reach
     * it through safe calls.
     */
    private var binding: FragmentExampleListBinding? = null
    /**
     * Lazy, so the same adapter and its click listener outlive view recreation and are reattached
     * in onViewCreated.
     */
    private val adapter: ExampleListAdapter by lazy { ExampleListAdapter(createItemClick()) }
    /**
     * Click positions from the adapter index into this list, so every add, remove and clear is
     * applied to both in the same order.
     */
    private var examples: ArrayList<Example> = arrayListOf()
    override val viewModel: BlankViewModel by lazy { ViewModelProvider(this).get(BlankViewModel::class.java) }

    override fun onResume() {
        super.onResume()
        // Sent on every resume as well as once from onCreate.
        AnalyticsHelper.sendView("Коллекция работ: сетка", this)
        context.setCurrentTitle(Garnetix.getStr(R.string.example_collection))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AnalyticsHelper.sendView("Коллекция работ: сетка", this)
        paging = Paging(createPagingCallback())
        // Set before readState, so any restored paging state is applied after the limit.
        paging.setLimit(48)
        // Missing arguments leave the favorites filter off.
        favorite = arguments != null && arguments!!.getBoolean("favorite")
        // Receives null when no paging bundle was passed to newInstance.
        paging.readState(arguments?.getBundle("paging"))
        setHasOptionsMenu(true)
    }

    private fun createItemClick(): SimpleItemClickListener {
        // Each view id is checked separately, so a click runs the handler whose id matches.
        return SimpleItemClickListener { view, position ->
            if (view.id == R.id.favorites_count) favorite(position)
            if (view.id == R.id.company_area) companyClick(position)
            if (view.id == net.garnetix.promnem.R.id.entry_button) entryClick(position)
        }
    }

    private fun companyClick(position: Int) {
        val example = examples[position]
        // A nonzero companyId means the list belongs to one company. Tapping the company area then
        // opens the worker instead of the company.
        if (companyId != 0)
            parent.replaceFragment(
                WorkerWrapper.newInstance(
                    createInstance(example),
                    example.workerId
                )
            )
        else {
            parent.replaceFragment(CompanyWrapper.newInstance(example.companyId, example.companyName))
        }
    }

    /**
     * Builds a Company from the flat company fields carried by the example. This gives the worker
     * screen and EntryActivity a company object without another request.
     */
    private fun createInstance(example: Example): Company {
        val company = Company()
        company.id = example.companyId
        company.name = example.companyName
        company.images = Image(0, 0, "", example.companyIcon, "", example.companyIcon)
        company.address = example.address
        // The currency is set only when one was passed to newInstance; otherwise the Company keeps
        // its default.
        arguments?.getParcelableExtra("currency", Currency::class.java)?.let { company.currency = it }
        company.isMaster = example.isFreelancer
        return company
    }

    private fun entryClick(position: Int) {
        val example = examples[position]
        // Started through the host activity, so the result code comes back to the activity rather
        // than to this fragment.
        val intent = Intent(context, EntryActivity::class.java)
        intent.putExtra("toolbar_color", context.toolbarColor)
        intent.putExtra("beauty_shop", createInstance(example))
        intent.putExtra("master_id", examples[position].workerId)
        context.startActivityForResult(intent, 2002)
    }

    private fun favorite(position: Int) {
        val target = examples[position]
        viewModel.executeQuery(viewModel.repository.apiFavoriteExample(FavoriteExampleRequest(target)),
            {
                if (it.isError) viewModel.onError(it.getError())
                else {
                    // The item is found again by itself, as earlier answers may have moved or
                    // removed it.
                    val index = examples.indexOf(target)
                    if (index < 0) return@executeQuery
                    // In favorites mode a successful toggle means the item left the favorites. It
                    // is removed from both lists at the same index, and paging is told that one
                    // loaded item is gone.
                    if (favorite) {
                        examples.remove(target)
                        adapter.remove(index)
                        paging.remove()
                        binding?.messageView?.visibility = if (examples.isEmpty()) View.VISIBLE else View.GONE
                    } else {
                        // Flips the flag and moves the counter with it: an item going from not
                        // favorite to favorite gets +1, the reverse gets -1.
                        target.isFavorite = !target.isFavorite
                        target.addCount(if (!target.isFavorite) -1 else 1)
                        adapter.notifyItemChanged(index, target)
                    }
                }
            },
            {
                viewModel.onError(it)
            })
    }

    private fun createPagingCallback(): Paging.PagingCallback {
        // Both callback arguments are ignored; the request is built from the current paging,
        // companyId and favorite values.
        return Paging.PagingCallback { _, _ ->
            viewModel.executeQuery(viewModel.repository.apiLoadExamples(ExamplesRequest(paging, companyId, favorite)),
                {
                    // Paging errors report whether nothing is loaded yet, so the error handling
                    // can tell a failed first page from a failed later one.
                    if (it.isError) viewModel.onPagingError(it.getError(), examples.isEmpty())
                    else {
                        val data = it.data.examples
                        // Copied so the fragment's list and the adapter do not share one list
                        // instance.
                        val items = ArrayList<Example>(data)
                        examples.addAll(items)
                        adapter.addItems(items)
                        // The empty message is shown only when the very first page came back empty
                        binding?.messageView?.visibility =
                            if (paging.offset == 0 && examples.isEmpty()) View.VISIBLE else View.GONE
                        // Called after the empty check, so that check still sees the offset of the
                        // page just received.
                        paging.updateState(items.size)
                    }
                },
                {
                    viewModel.onPagingError(it, examples.isEmpty())
                })
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentExampleListBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<RecyclerView>(R.id.rvExamples).adapter = adapter
        // Every time the view is created, the list is read from the arguments. The bundle holds the
        // very list that later pages were added to, so pages loaded earlier are kept.
        examples = arguments?.getParcelableArrayListExtra("examples", Example::class.java) ?: arrayListOf()
        // Restores the scroll position saved by onBackPressed, defaulting to the top.
        val position = arguments?.getInt("position") ?: 0
        // companyId is set here, and the paging callback reads it each time it runs.
        companyId = arguments?.getInt("bsID") ?: 0
        // The adapter gets its own copy; later changes go to both lists through the same calls.
        adapter.setItems(ArrayList(examples))
        adapter.setCompany(companyId != 0)
        view.findViewById<RecyclerView>(R.id.rvExamples).scrollToPosition(position)
        // Bound only after the items and scroll position are set.
        paging.bindRecyclerView(view.findViewById(R.id.rvExamples))
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Signed-out users get no menu, so the favorites filter cannot be switched.
        if (!Preferences.getInstance().isUserAuthenticated()) return
        context.toolbar.setOnMenuItemClickListener(this)
        inflater.inflate(R.menu.examples_menu, menu)
        setupMenu()
    }

    /**
     * Either menu item flips the filter, then both lists are cleared and paging is reset before
     * loading again from the start.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        if (item.itemId == R.id.favorite) favorite = false
        if (item.itemId == R.id.unfavorite) favorite = true
        adapter.clear()
        examples.clear()
        paging.reset()
        paging.load()
        setupMenu()
        return false
    }

    private fun setupMenu() {
        context.toolbar.menu.run {
            // Exactly one of the two items is visible: the one that switches to the other mode.
            this.findItem(R.id.favorite).isVisible = favorite
            this.findItem(R.id.unfavorite).isVisible = !favorite
        }
    }

    /**
     * Hands the current state back under the same keys newInstance reads: paging, position,
     * favorite and examples. The host activity's onActivityResult is called directly, before
     * normal back handling continues.
     */
    override fun onBackPressed(): Boolean {
        val intent = Intent()
        intent.putExtra("paging", paging.saveState())
        // Requires the view to exist at the time back is pressed.
        val layoutManager = view!!.findViewById<RecyclerView>(R.id.rvExamples).layoutManager as LinearLayoutManager
        intent.putExtra("position", layoutManager.findLastVisibleItemPosition())
        intent.putExtra("favorite", favorite)
        intent.putParcelableArrayListExtra("examples", examples)
        context.onActivityResult(212223, Activity.RESULT_OK, intent)
        return super.onBackPressed()
    }

    override fun onClick(view: View) {
        // Retries by loading the next page from the current paging state; loaded items are kept.
        if (view.id == R.id.retry_button) paging.load()
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    /**
     * Repeats the paging load without clearing what is already shown.
     */
    override fun onReloadView() {
        paging.load()
    }

    companion object {
        /**
         * The company id is stored under bsID. saveState and currency may be null, which onCreate
         * and createInstance allow for.
         */
        fun newInstance(
            favorite: Boolean,
            company: Int,
            examples: ArrayList<Example>,
            position: Int,
            saveState: Bundle?,
            currency: Currency?
        ): ExampleListFragment {
            val bundle = Bundle()
            bundle.putParcelableArrayList("examples", examples)
            bundle.putInt("position", position)
            bundle.putBoolean("favorite", favorite)
            bundle.putInt("bsID", company)
            bundle.putBundle("paging", saveState)
            bundle.putParcelable("currency", currency)
            val fragment = ExampleListFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
