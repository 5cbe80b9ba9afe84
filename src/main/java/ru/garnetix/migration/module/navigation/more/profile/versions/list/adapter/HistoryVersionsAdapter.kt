/*
 * Shows a list of HistoryVersion rows in a RecyclerView, one item_history_version view per row.
 * Assigning items replaces the whole list and rebinds every row. actualVersionCode is only read
 * when a row is bound, so changing it alone does not refresh rows already on screen. Each holder
 * looks up its item by position and passes update taps to the callback. The expanded state of each
 * description is kept on the HistoryVersion itself, so it survives view recycling.
 */
package ru.garnetix.migration.module.navigation.more.profile.versions.list.adapter

import android.os.Build.VERSION
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.synthetic.main.item_history_version.view.*

import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.migration.common.BaseViewHolder
import ru.garnetix.migration.entity.HistoryVersion
import ru.garnetix.migration.module.navigation.more.profile.versions.HistoryVersionViewModel

class HistoryVersionsAdapter(private val listener: HistoryVersionCallback) :
    RecyclerView.Adapter<BaseViewHolder>() {

    /**
     * The setter swaps the list reference and calls notifyDataSetChanged, so changes made inside
     * the existing list are not reported to the RecyclerView.
     */
    var items = arrayListOf<HistoryVersion>()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Compared by string equality with each row's version in render; setting it triggers no
     * rebind.
     */
    var actualVersionCode = ""

    /**
     * There is only one view type, so viewType is ignored and every row gets a HistoryVersionVH.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_history_version, parent, false)
        return HistoryVersionVH(view)
    }

    /**
     * The holder reads items by position itself.
     */
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        holder.render(position)
    }

    override fun getItemCount(): Int = items.size

    /**
     * Declared inner so it can read the adapter's items and listener.
     */
    inner class HistoryVersionVH(private val containerView: View) : BaseViewHolder(containerView) {
        override fun render(pos: Int) {
            val item = items[pos]
            // The update button and the new-version badge share one condition. The row must match
            // actualVersionCode and its version must not be the installed one.
            containerView.btnUpdate.visibility =
                if (item.version == actualVersionCode && item.version?.toInt() != HistoryVersionViewModel.CURRENT_VERSION_CODE)
                    VISIBLE else GONE

            containerView.ivNewVersion.visibility =
                if (item.version == actualVersionCode && item.version?.toInt() != HistoryVersionViewModel.CURRENT_VERSION_CODE)
                    VISIBLE else GONE

            // The alert shows only on the first row, and only when the device SDK is below
            // item.minPlatform and versionCodeFromSDK is nonzero. For example, with SDK 24,
            // minPlatform 26 and versionCodeFromSDK 5, the alert is visible at position 0 and gone
            // at position 1.
            containerView.tvVersionAccessAlert.visibility =
                if (VERSION.SDK_INT < item.minPlatform && item.versionCodeFromSDK != 0 && pos == 0)
                    VISIBLE else GONE

            containerView.tvVersionAccessAlert.text = item.versionAlertTextUI
            // The original text must be set before tvMore's visibility reads needMore below.
            containerView.tvDescription.setOriginalText(item.description ?: "")
            containerView.tvVersionName.text = item.versionTextUI
            containerView.tvVersionDate.text = item.releaseDate

            // Marks the row whose version, parsed as an integer, equals CURRENT_VERSION_CODE; the
            // update button and badge stay hidden on that row.
            containerView.tvCurrentVersion.visibility = if (item.version?.toInt() == HistoryVersionViewModel.CURRENT_VERSION_CODE) VISIBLE else GONE
            containerView.tvCurrentVersion.text = Garnetix.getStr(R.string.current_version, "")

            // The label comes from the item's stored flag, so a recycled view shows the right
            // wording.
            containerView.tvMore.text =
                Garnetix.getStr(if (item.expandDescription) R.string.collapse else R.string.more_details)
            containerView.tvMore.visibility =
                if (containerView.tvDescription.needMore) VISIBLE else GONE
            containerView.tvMore.setOnClickListener {
                // Reads bindingAdapterPosition when the tap happens, not the pos captured at bind
                // time, so the item matches the row's current position.
                val clickedItem = items[bindingAdapterPosition]
                // Flips the view and the item's flag together to keep them in step, then rebuilds
                // the label from the new flag.
                containerView.tvDescription.toggle()
                clickedItem.expandDescription = !clickedItem.expandDescription
                containerView.tvMore.text = Garnetix.getStr(
                    if (clickedItem.expandDescription) R.string.collapse else R.string.more_details)
            }
            containerView.btnUpdate.setOnClickListener {
                val clickedItem = items[bindingAdapterPosition]
                listener.onUpdateClicked(clickedItem)
            }
        }
    }
}
