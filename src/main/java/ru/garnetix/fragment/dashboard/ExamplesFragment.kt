/*
 * Shows a paged grid of examples for a company and can filter it to favourites. Paging drives
 * loading: paging.load fires pagingCallback, which runs executeQuery; that appends each page to
 * both the examples list and the adapter, then passes the page size back to paging. Tapping an
 * item opens ExampleListFragment with the loaded list and the saved paging state. A result with
 * request code 212223 restores the list, filter and paging state, and onViewCreated then scrolls
 * back to the returned position.
 */
package ru.garnetix.fragment.dashboard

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
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.JvmStatic
import ru.garnetix.R
import ru.garnetix.adapter.dashboard.ExamplesGridAdapter
import ru.garnetix.databinding.FragmentExamplesBinding
import ru.garnetix.databinding.MessageLoadingErrorBinding
import ru.garnetix.listener.SimpleItemClickListener
import ru.garnetix.migration.common.BlankViewModel
import ru.garnetix.migration.common.ErrorView
import ru.garnetix.migration.common.core.BaseAppFragment
import ru.garnetix.migration.entity.Company
import ru.garnetix.migration.entity.Currency
import ru.garnetix.migration.entity.Example
import ru.garnetix.migration.entity.retrofit.request.ExamplesRequest
import ru.garnetix.preferences.Preferences
import ru.garnetix.util.AnalyticsHelper
import ru.garnetix.util.Paging

class ExamplesFragment :
    BaseAppFragment(),
    View.OnClickListener,
    Toolbar.OnMenuItemClickListener,
    ErrorView.ErrorListener {

    /**
     * Read from the "bsID" argument in onViewCreated; stays 0 when newInstance got no company.
     */
    private var companyId: Int = 0
    /**
     * Sent in every ExamplesRequest; set by the menu and by a returned activity result.
     */
    private var favorite: Boolean = false
    /**
     * Set only in onActivityResult and cleared only after the scroll runs, so it stays true when
     * the restored list is empty.
     */
    private var needChangePosition: Boolean = false
    private var clicked: Int = 0
    /**
     * Lazy, so the itemClickListener getter is read once and the adapter keeps that one listener.
     */
    private val adapter: ExamplesGridAdapter by lazy { ExamplesGridAdapter(itemClickListener) }

    override val viewModel: BlankViewModel by lazy {
        ViewModelProvider(this).get(BlankViewModel::class.java)
    }

    private lateinit var paging: Paging
    /**
     * Kept in the same order as the adapter's items, so a click position indexes both.
     */
    private var examples = ArrayList<Example>()

    override fun onResume() {
        super.onResume()
        context.setCurrentTitle(R.string.example_collection)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AnalyticsHelper.sendView("Коллекция работ: список", this)
        // Created here so it exists before onViewCreated binds it to the RecyclerView; the
        // lateinit field throws if it is read earlier.
        paging = Paging(pagingCallback)
        paging.setLimit(48)
    }

    /**
     * The getter builds a new listener on each read. The position indexes into examples, and the
     * current filter, company and paging state go with it.
     */
    private val itemClickListener: SimpleItemClickListener
        get() = SimpleItemClickListener { _, position ->
            parent.replaceFragment(ExampleListFragment.newInstance(favorite,
                companyId,
                examples,
                position,
                paging.saveState(),
                arguments?.getParcelable<Currency>("currency")))
        }

    private val pagingCallback: Paging.PagingCallback
        get() = Paging.PagingCallback { _, _ -> executeQuery() }

    /**
     * Each call loads the page that paging currently describes and adds it after what is already
     * loaded.
     */
    private fun executeQuery() {
        showProgressBar()
        viewModel.executeQuery(viewModel.repository.apiLoadExamples(ExamplesRequest(paging,
            companyId,
            favorite)),
            { msg ->
                if (msg.isError) {
                    // The flag tells the view model whether nothing has loaded yet. This path
                    // returns before hideProgressBar runs.
                    viewModel.onPagingError(msg.error, examples.isEmpty())
                    return@executeQuery
                }

                hideProgressBar()

                // This local shadows the field; this.examples is the list kept across pages.
                val examples = ArrayList<Example>()
                examples.addAll(msg.data.examples)
                this.examples.addAll(examples)
                adapter.addItems(examples)
                // Shown only for an empty first page. For example, offset 0 and a reply with no
                // examples leave the field empty, so the message shows.
                binding?.messageView?.visibility =
                    if (paging.offset == 0 && this.examples.isEmpty()) View.VISIBLE else View.GONE

                // Runs after the items are added and gets this page's count, for example 48.
                paging.updateState(examples.size)
            },
            { msg -> viewModel.onPagingError(msg, examples.isEmpty()) })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Unauthenticated users get no menu, so favorite stays false unless a returned result sets
        // it.
        if (!Preferences.getInstance().isUserAuthenticated) {
            return
        }

        context.toolbar.setOnMenuItemClickListener(this)
        inflater.inflate(R.menu.examples_menu, menu)

        setupMenu()
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        // The favorite item turns the filter off and unfavorite turns it on. setupMenu then shows
        // only the item that undoes the current state.
        if (item.itemId == R.id.favorite) {
            favorite = false
        }
        if (item.itemId == R.id.unfavorite) {
            favorite = true
        }

        // Clearing both lists before reset lets the new filter start from an empty first page.
        // paging.load then reaches executeQuery through the callback.
        adapter.clear()
        examples.clear()
        paging.reset()
        paging.load()
        setupMenu()

        return false
    }

    private fun setupMenu() {
        val menu = context.toolbar.menu
        menu.findItem(R.id.favorite).isVisible = favorite
        menu.findItem(R.id.unfavorite).isVisible = !favorite
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 212223) {
            // data!! throws when this request code comes back without an Intent.
            val pagingBundle = data!!.getBundleExtra("paging")
            clicked = data.getIntExtra("position", 0)
            favorite = data.getBooleanExtra("favorite", false)
            // Only the field is replaced here; onViewCreated copies it into the adapter.
            examples = data.getParcelableArrayListExtra("examples") ?: ArrayList()
            needChangePosition = true

            paging.readState(pagingBundle)
        }
    }

    private var binding: FragmentExamplesBinding? = null
    private var messageLoadingErrorBinding: MessageLoadingErrorBinding? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {

        binding = FragmentExamplesBinding.inflate(inflater, container, false)
        return binding?.root!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.rvExamples).adapter = adapter

        companyId = arguments?.getInt("bsID") ?: 0

        messageLoadingErrorBinding?.retryButton?.setOnClickListener(this)

        paging.bindRecyclerView(requireView().findViewById<RecyclerView>(R.id.rvExamples))
        // A copy, so the adapter and the fragment do not share one list instance.
        adapter.items = ArrayList(examples)

        if (needChangePosition) {
            // After 300 ms the code checks binding, because the view may have been destroyed in
            // the meantime.
            binding?.root?.postDelayed({
                if (binding == null) {
                    return@postDelayed
                }

                binding?.messageView?.visibility =
                    if (examples.isEmpty()) View.VISIBLE else View.GONE

                if (examples.isEmpty()) {
                    return@postDelayed
                }
                requireView().findViewById<RecyclerView>(R.id.rvExamples).smoothScrollToPosition(clicked)
                needChangePosition = false
            }, 300)
        }
    }

    override fun onClick(view: View) {
        if (view.id == R.id.retry_button) {
            executeQuery()
        }
    }

    override fun onDestroyView() {
        // Clearing the bindings lets the delayed scroll and the load callbacks see that the view
        // is gone.
        binding = null
        messageLoadingErrorBinding = null
        super.onDestroyView()
    }

    override fun onReloadView() {
        // Runs through the same pagingCallback path as every other load.
        paging.load()
    }

    companion object {
        @JvmStatic
        fun newInstance(company: Company? = null): ExamplesFragment {
            val fragment = ExamplesFragment()
            fragment.arguments = Bundle().apply {
                putInt("bsID", company?.id ?: 0)
                putParcelable("currency", company?.currency)
            }
            return fragment
        }
    }
}
