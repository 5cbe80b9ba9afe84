/*
 * Lists the operations of one balance or bonus card and fetches them in pages as the user scrolls.
 * A Paging object bound to the RecyclerView asks for each page with a limit and an offset.
 * OperationsViewModel loads the page, reports its size through the done callback so Paging can
 * update its state, and then passes the rows to addOperations. The rows collect in the fragment's
 * own items list, which the inner adapter reads. newInstance packs the id, name, type and currency
 * ISO into the arguments.
 */
package ru.garnetix.migration.module.navigation.more.operations

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import java.util.Currency
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.migration.common.core.BaseAppFragment
import ru.garnetix.migration.entity.retrofit.response.OperationResponse
import ru.garnetix.util.FormatUtils
import ru.garnetix.util.Paging

/**
 * The operations of a balance or a bonus card, loaded page by page as the list scrolls.
 */
class OperationsFragment : BaseAppFragment(), OperationsView {

    override val viewModel: OperationsViewModel by lazy { ViewModelProvider(this)[OperationsViewModel::class.java] }

    /**
     * Owned by the fragment, not the view, so loaded pages survive a view rebuild. Only
     * addOperations appends to it.
     */
    private val items = ArrayList<OperationResponse.Operation>()
    /**
     * Created with the fragment and reused by each new RecyclerView.
     */
    private val adapter = OperationsAdapter()
    /**
     * Assigned in onViewCreated. The load callback reads it, so it must be set before the first
     * page is requested.
     */
    private lateinit var paging: Paging

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_operations, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<RecyclerView>(R.id.rv_operations)
        list.adapter = adapter
        // The lambda reads the paging property when it runs, so updateState reaches the Paging of
        // the current view. The Int passed back is the number of rows in the loaded page.
        paging = Paging { limit, offset -> viewModel.loadPage(limit, offset) { paging.updateState(it) } }
        paging.bindRecyclerView(list)
        // A rebuilt view that already has rows does not fetch the first page again. A list that is
        // still empty loads from the start.
        if (items.isEmpty()) paging.load()
    }

    override fun onResume() {
        super.onResume()
        // The card's name from the arguments, or the generic title when no name was passed.
        context.setCurrentTitle(arguments?.getString(ARG_NAME) ?: getString(R.string.operations_title))
    }

    override fun addOperations(operations: List<OperationResponse.Operation>) {
        // Appends and never replaces, so each page adds to the rows already shown.
        items.addAll(operations)
        // Rebinds every row after each page.
        adapter.notifyDataSetChanged()
        // The empty message shows only while no page has returned rows. For example, a first page
        // of 0 rows shows it, and any later rows hide it.
        view?.findViewById<View>(R.id.tv_empty)?.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    }

    private inner class OperationsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_operation, parent, false)
        ) {}

        /**
         * Reads the fragment's items directly, so the adapter keeps no list of its own.
         */
        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val operation = items[position]
            // An unknown or null code makes Currency.getInstance throw, and then the raw code is
            // shown, or nothing for null. For example, "USD" gives its symbol for the default
            // locale, while "XYZ" shows "XYZ".
            val symbol = runCatching { Currency.getInstance(viewModel.iso).symbol }.getOrDefault(viewModel.iso ?: "")
            holder.itemView.findViewById<TextView>(R.id.tv_title).text = operation.name
            holder.itemView.findViewById<TextView>(R.id.tv_date).text = operation.date
            holder.itemView.findViewById<TextView>(R.id.tv_value).apply {
                // trim drops the trailing space left when the symbol is empty.
                text = "${FormatUtils.getDecimalFormat(operation.value)} $symbol".trim()
                // Values above zero are green, and zero or negative values are gray.
                setTextColor(Garnetix.getClr(if (operation.value > 0) R.color.green else R.color.gray_5))
            }
        }
    }

    companion object {
        /**
         * These keys are also read by OperationsViewModel.readArguments, so both sides must use
         * the same names.
         */
        const val ARG_ID = "id"
        const val ARG_NAME = "name"
        const val ARG_TYPE = "type"
        const val ARG_ISO = "iso"

        @JvmStatic
        fun newInstance(id: Int, name: String?, type: String, iso: String?): OperationsFragment =
            OperationsFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_ID, id)
                    putString(ARG_NAME, name)
                    putString(ARG_TYPE, type)
                    putString(ARG_ISO, iso)
                }
            }
    }
}
