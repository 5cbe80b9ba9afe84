/*
 * Lists entries as cards showing date, cost and length, service, company, worker, warning and a
 * conditions list, and forwards each button or card tap to the OnItemClickListener with the row's
 * current position. Data arrives through setEntries, setItems or addItems, and remove deletes a
 * single row with notifyItemRemoved. The archive flag from setPast switches each card between its
 * active and past form: the status badge is shown, conditions, warning and move are hidden, and
 * cancel is relabelled delete. setPast does not redraw by itself, so it takes effect on the next
 * bind.
 */
package ru.garnetix.adapter

import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.fragment.entry.RulesAdapter
import ru.garnetix.migration.common.BaseViewHolder
import ru.garnetix.migration.entity.Entry
import ru.garnetix.util.DateUtil
import ru.garnetix.util.FormatUtils

class EntryAdapter(
    val callback: OnItemClickListener
) : RecyclerView.Adapter<BaseViewHolder>(), LoadingAdapter<Entry> {

    private var entries: ArrayList<Entry> = arrayListOf()

    private var archive = false

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): BaseViewHolder {
        val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_item_entry, viewGroup, false)
        return ViewHolderEntry(v)
    }


    override fun onBindViewHolder(viewHolder: BaseViewHolder, position: Int) {
        viewHolder.render(position)
    }

    fun setPast(state: Boolean) {
        archive = state
    }

    override fun getItemCount() = entries.size

    /**
     * Keeps the caller's list without copying, so a later clear, addItems or remove changes that
     * same list; setItems below copies instead.
     */
    fun setEntries(entriesList: ArrayList<Entry>) {
        entries = entriesList
        notifyDataSetChanged()
    }

    fun clear() {
        entries.clear()
        notifyDataSetChanged()
    }

    override fun addItems(items: ArrayList<Entry>) {
        entries.addAll(items)
        notifyDataSetChanged()
    }

    override fun setItems(items: ArrayList<Entry>) {
        entries = ArrayList(items)
        notifyDataSetChanged()
    }

    /**
     * An empty list returns at once; for a non-empty list the position must still be in range or
     * removeAt throws.
     */
    fun remove(clickedPosition: Int) {
        if (entries.isEmpty()) {
            return
        }
        entries.removeAt(clickedPosition)
        notifyItemRemoved(clickedPosition)
    }

    inner class ViewHolderEntry(private val containerView: View) :
        BaseViewHolder(containerView) {

        /**
         * Each holder owns its own RulesAdapter, attached once in init and refilled on every bind.
         */
        val adapter = RulesAdapter()

        init {
            containerView.findViewById<RecyclerView>(R.id.rvConditions).adapter = adapter
            // Listeners are set once per holder and read bindingAdapterPosition at tap time, so
            // they report the row's position even after earlier removals have shifted it.
            containerView.findViewById<TextView>(R.id.tvContact).setOnClickListener {
                callback.onConnectClick(bindingAdapterPosition, it)
            }
            containerView.findViewById<TextView>(R.id.tvMove).setOnClickListener {
                callback.onMoveClick(bindingAdapterPosition)
            }
            containerView.findViewById<TextView>(R.id.tvRetry).setOnClickListener {
                callback.onRetryClick(bindingAdapterPosition)
            }
            containerView.findViewById<TextView>(R.id.tvCancel).setOnClickListener {
                callback.onCancelClick(bindingAdapterPosition)
            }
            containerView.findViewById<TextView>(R.id.tvCompany).setOnClickListener {
                callback.onCompanyClick(bindingAdapterPosition)
            }
            containerView.findViewById<TextView>(R.id.btnConditions).setOnClickListener {
                callback.onConditionsClick(bindingAdapterPosition)
            }
            containerView.setOnClickListener {
                callback.onItemClick(bindingAdapterPosition)
            }
        }

        override fun getContainerView() = containerView

        override fun render(pos: Int) {
            val data = entries[pos]
            containerView.findViewById<TextView>(R.id.tvDate).text = DateUtil.formatDateForEntry(data.millisStart, data.millisEnd)
            containerView.findViewById<TextView>(R.id.tvEntryLengthCost).text = "${generateCost(data)} ${DateUtil.getUiTime(data.calculateLength(), true)}"
            containerView.findViewById<TextView>(R.id.tvServiceName).text = data.serviceName
            Glide.with(containerView)
                .load(data.company?.images?.big)
                .apply(RequestOptions().transforms(CenterCrop(), RoundedCorners(Garnetix.getDimen(R.dimen.margin_12dp))))
                .into(containerView.findViewById<ImageView>(R.id.projectIcon))
            Glide.with(containerView.context).applyDefaultRequestOptions(RequestOptions.circleCropTransform())
                .load(data.workerImage)
                .into(containerView.findViewById<ImageView>(R.id.ivWorkerIcon))
            // The status badge appears only in archive mode; its text and background then read as
            // cancelled when isDeleted is set, and as completed otherwise.
            containerView.findViewById<TextView>(R.id.tvStatus).visibility = if (archive) View.VISIBLE else View.GONE
            if (data.isDeleted) {
                containerView.findViewById<TextView>(R.id.tvStatus).text = Garnetix.getStr(R.string.cancel_entry_txt)
                containerView.findViewById<TextView>(R.id.tvStatus).background = Garnetix.getDrwbl(R.drawable.background_entry_canceled)
            } else {
                containerView.findViewById<TextView>(R.id.tvStatus).text = Garnetix.getStr(R.string.completed_entry_txt)
                containerView.findViewById<TextView>(R.id.tvStatus).background = Garnetix.getDrwbl(R.drawable.background_entry_completed)
            }
            containerView.findViewById<TextView>(R.id.tvMove).visibility = if (!data.isGroup) View.VISIBLE else View.GONE


            // A null rules list becomes an empty one, so a reused holder does not keep the
            // previous entry's rules.
            adapter.setItems(data.rules ?: arrayListOf())
            // Conditions show only for entries with rule set outside archive mode; the warning
            // title and text use the same archive check plus a non-empty warning.
            containerView.findViewById<LinearLayout>(R.id.llConditions).visibility = if (data.rule && !archive) View.VISIBLE else View.GONE

            containerView.findViewById<TextView>(R.id.tvWarning).visibility = if (!data.warning.isNullOrEmpty() && !archive) View.VISIBLE else View.GONE
            containerView.findViewById<TextView>(R.id.tvTitleWarning).visibility = if (!data.warning.isNullOrEmpty() && !archive) View.VISIBLE else View.GONE
            containerView.findViewById<TextView>(R.id.tvWarning).text = data.warning
            containerView.findViewById<TextView>(R.id.tvProjectName).text = data.company?.name
            containerView.findViewById<TextView>(R.id.tvAddress).text = Html.fromHtml(data.company?.addressString ?: "")
            containerView.findViewById<TextView>(R.id.tvWorkerName).text = data.workerName
            containerView.findViewById<TextView>(R.id.tvCancel).setText(if (archive) R.string.delete else R.string.cancel)
            // This later assignment decides the move button: hidden in archive mode or for group
            // entries, overriding the earlier check on isGroup alone.
            containerView.findViewById<TextView>(R.id.tvMove).visibility = if (archive || data.isGroup) View.GONE else View.VISIBLE
        }

        // Total cost of all services, prefixed with "from" when any service has a floating price
        private fun generateCost(entry: Entry): String {
            // Example: services costing 100 and 250, one of them floating, give the from_ot
            // string, a space, FormatUtils.getMoneyValue(350), a space and the currency
            // abbreviation; with no currency the text ends in that space, and an entry with no
            // services gives a zero sum with no prefix.
            val isFloating = entry.services.find { it.floating } != null
            val sum = entry.services.map { it.cost }.sum()
            return (if (isFloating) "${Garnetix.getStr(R.string.from_ot)} " else "") +
                    (FormatUtils.getMoneyValue(sum)) +
                    " ${entry.currency?.abbr.orEmpty()}"

        }
    }

    /**
     * Positions come from bindingAdapterPosition and can be RecyclerView.NO_POSITION (-1) if a tap
     * lands while the row is being removed or rebound, so implementations should check before
     * indexing.
     */
    interface OnItemClickListener {
        fun onCancelClick(position: Int)
        fun onMoveClick(position: Int)
        fun onRetryClick(position: Int)
        fun onConnectClick(position: Int, view: View)
        fun onItemClick(position: Int)
        fun onCompanyClick(position: Int)
        fun onConditionsClick(bindingAdapterPosition: Int)
    }
}
