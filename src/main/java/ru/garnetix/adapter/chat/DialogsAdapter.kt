/*
 * Shows the dialog list in the order it is given, one row per dialog with a name, the last message
 * or a typing note, a relative time, an unread badge and an icon or a coloured short name. A set
 * of dialog ids tracks who is typing, and each change redraws the list. Sticky headers split
 * favourites from the rest only when setHasFavorites(true) has been called; rows are expected to
 * come with favourites first.
 */
package ru.garnetix.adapter.chat

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.listener.SimpleItemClickListener
import ru.garnetix.migration.common.recycler.sticky.StickyRecyclerHeadersAdapter
import ru.garnetix.migration.entity.Dialog
import ru.garnetix.util.ColorUtils

/**
 * The dialogs list: favourites first under their own sticky header when there are any, then the
 * rest. A dialog someone is typing in shows that instead of its last message.
 */
class DialogsAdapter(private val listener: SimpleItemClickListener) :
    RecyclerView.Adapter<DialogsAdapter.Holder>(),
    StickyRecyclerHeadersAdapter<ChatAdapter.HeaderHolder> {

    private val dialogs = ArrayList<Dialog>()
    /**
     * Ids of dialogs where someone is typing; a set, so repeated postWriting calls for one id
     * leave one entry.
     */
    private val writing = HashSet<Int>()
    /**
     * Chooses between no headers and the favourites/all split in getHeaderId.
     */
    private var hasFavorites = false

    /**
     * Only stores the flag; headers follow it on the next redraw.
     */
    fun setHasFavorites(value: Boolean) {
        hasFavorites = value
    }

    fun setAll(list: ArrayList<Dialog>) {
        dialogs.clear()
        dialogs.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Appends a page after the rows already shown.
     */
    fun addAll(list: ArrayList<Dialog>) {
        dialogs.addAll(list)
        notifyDataSetChanged()
    }

    fun clear() {
        dialogs.clear()
        notifyDataSetChanged()
    }

    fun postWriting(dialogId: Int) {
        writing.add(dialogId)
        notifyDataSetChanged()
    }

    fun stopWrite(dialogId: Int) {
        writing.remove(dialogId)
        notifyDataSetChanged()
    }

    override fun getItemCount() = dialogs.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_dialog, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val dialog = dialogs[position]
        holder.name.text = dialog.dialogName
        // While the id is in writing, the typing string replaces the last message; with no last
        // message the row is blank.
        holder.lastMessage.text = if (writing.contains(dialog.id)) Garnetix.getStr(R.string.chat_typing) else dialog.message?.text
        // A time of 0 or less shows nothing; otherwise the text is relative to now, as in "5
        // minutes ago".
        holder.time.text = if (dialog.updated > 0) DateUtils.getRelativeTimeSpanString(dialog.updated) else ""
        // The badge hides at 0 but its text is still set to the count.
        holder.badge.visibility = if (dialog.badges > 0) View.VISIBLE else View.GONE
        holder.badge.text = dialog.badges.toString()
        holder.shortName.text = dialog.shortName
        // The background is built from the dialog's id, so the same id always passes the same
        // input.
        holder.shortName.background = ColorUtils.createFixedBackground(dialog.id)
        // INVISIBLE rather than GONE keeps the short name's space, so the icon and the text share
        // one spot.
        holder.shortName.visibility = if (dialog.icon == null) View.VISIBLE else View.INVISIBLE
        Glide.with(holder.icon).applyDefaultRequestOptions(RequestOptions.circleCropTransform())
            .load(dialog.icon).into(holder.icon)
        // The position is read at tap time, so it stays right after rows move.
        holder.itemView.setOnClickListener { listener.onItemClick(it, holder.bindingAdapterPosition) }
    }

    /**
     * Without favourites there is no header at all (-1).
     */
    override fun getHeaderId(position: Int): Long = when {
        !hasFavorites -> -1L
        // Favourites take id 0 and the rest id 1: rows [fav, fav, other] give ids 0, 0, 1.
        dialogs[position].isFavorite -> 0L
        else -> 1L
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup) =
        ChatAdapter.HeaderHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_chat_header, parent, false) as TextView)

    override fun onBindHeaderViewHolder(holder: ChatAdapter.HeaderHolder, position: Int) {
        // The header text is chosen by the favourite flag of the row it is bound for.
        holder.text.setText(if (dialogs[position].isFavorite) R.string.chat_favorites_header else R.string.chat_all_header)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.dialog_icon)
        val shortName: TextView = view.findViewById(R.id.short_name)
        val name: TextView = view.findViewById(R.id.tvName)
        val lastMessage: TextView = view.findViewById(R.id.tvLastMessage)
        val time: TextView = view.findViewById(R.id.tvTime)
        val badge: TextView = view.findViewById(R.id.tvBadge)
    }
}
