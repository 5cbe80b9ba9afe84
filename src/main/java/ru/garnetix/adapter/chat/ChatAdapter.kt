/*
 * Shows a chat's messages oldest first, grouping them under a sticky date header for each day.
 * setAll and addTop feed copies of the chat's lists into private lists, so positions line up with
 * the message indexes the click listener gets. System messages and normal messages use different
 * rows; a normal row lays out its bubble by sender, draws the time and delivery state, and adds
 * attachments as images or file names. Users are kept only to find a sender's name.
 */
package ru.garnetix.adapter.chat

import android.text.format.DateUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.fragment.chat.ChatFragment
import ru.garnetix.migration.common.recycler.sticky.StickyRecyclerHeadersAdapter
import ru.garnetix.migration.entity.ChatUser
import ru.garnetix.migration.entity.Message
import ru.garnetix.migration.entity.ServerImage

/**
 * Messages oldest first, with a sticky header per day. Positions are the same as the indexes of
 * the chat's own message list, so the lists are copied and kept in the same order.
 */
class ChatAdapter(private val listener: ChatFragment.OnMessageClick) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    StickyRecyclerHeadersAdapter<ChatAdapter.HeaderHolder> {

    /**
     * A private copy: setAll, addTop and add change it, never the caller's list.
     */
    private val messages = ArrayList<Message>()
    /**
     * Looked up by userId when a message is bound; messages already shown only pick up a new name
     * when this list is set, since setUsers redraws the list.
     */
    private val users = ArrayList<ChatUser>()

    fun setAll(list: ArrayList<Message>) {
        messages.clear()
        messages.addAll(list)
        notifyDataSetChanged()
    }

    fun setUsers(list: ArrayList<ChatUser>) {
        users.clear()
        users.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Older messages come newest first from the server, so they are reversed before they go on
     * top.
     */
    fun addTop(list: ArrayList<Message>) {
        // Example: existing [m6, m7], server page [m5, m4, m3] becomes [m3, m4, m5, m6, m7].
        messages.addAll(0, list.reversed())
        notifyDataSetChanged()
    }

    fun clear() {
        messages.clear()
        notifyDataSetChanged()
    }

    /**
     * A linear scan over all messages by id.
     */
    fun containsMessage(id: Int): Boolean = messages.any { it.id == id }

    /**
     * No notify call here, so the list on screen changes only when a later call redraws it.
     */
    fun remove(message: Message) {
        messages.remove(message)
    }

    fun add(message: Message) {
        messages.add(message)
        notifyDataSetChanged()
    }

    /**
     * The index is into the oldest-first list, so 0 puts the message above all others.
     */
    fun add(index: Int, message: Message) {
        messages.add(index, message)
        notifyDataSetChanged()
    }

    override fun getItemCount() = messages.size

    /**
     * isSystem picks the row layout: system rows show text only.
     */
    override fun getItemViewType(position: Int) = if (messages[position].isSystem) TYPE_SYSTEM else TYPE_MESSAGE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_SYSTEM) SystemHolder(inflater.inflate(R.layout.list_item_message_system, parent, false))
        else MessageHolder(inflater.inflate(R.layout.list_item_message, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val message = messages[position]
        if (holder is SystemHolder) holder.text.text = message.text
        if (holder is MessageHolder) holder.bind(message)
    }

    /**
     * Whole days since the epoch: with added = 90_000_000 ms this gives day 1, so messages from
     * the same 24-hour span since the epoch share a header.
     */
    override fun getHeaderId(position: Int): Long = TimeUnit.MILLISECONDS.toDays(messages[position].added)

    override fun onCreateHeaderViewHolder(parent: ViewGroup): HeaderHolder =
        HeaderHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_chat_header, parent, false) as TextView)

    override fun onBindHeaderViewHolder(holder: HeaderHolder, position: Int) {
        // The header shows the date with the year of the message at this position.
        holder.text.text = DateUtils.formatDateTime(holder.text.context, messages[position].added,
            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR)
    }

    class HeaderHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    class SystemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.tvMessage)
    }

    /**
     * Own messages sit on the right with their state (error, read, sent); the others on the left
     * with the sender's name.
     */
    inner class MessageHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val row: LinearLayout = view.findViewById(R.id.message_row)
        private val bubble: LinearLayout = view.findViewById(R.id.message_bubble)
        private val userName: TextView = view.findViewById(R.id.tvUserName)
        private val text: TextView = view.findViewById(R.id.tvMessage)
        private val attachments: LinearLayout = view.findViewById(R.id.llAttachments)
        private val time: TextView = view.findViewById(R.id.tvTime)

        fun bind(message: Message) {
            val mine = message.isFromMe
            row.gravity = if (mine) Gravity.END else Gravity.START
            bubble.setBackgroundResource(if (mine) R.drawable.chat_bubble_my else R.drawable.chat_bubble_other)
            userName.visibility = if (mine) View.GONE else View.VISIBLE
            // A sender not in users leaves the name empty.
            userName.text = users.firstOrNull { it.id == message.userId }?.name
            text.text = message.text
            // A message with files only and no text hides the text view.
            text.visibility = if (message.text.isNullOrEmpty()) View.GONE else View.VISIBLE
            val clock = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(message.added))
            // The checks run in order, so an own message with an error shows "!" even when it is
            // also read; an own read message gets two ticks, a sent one a single tick.
            time.text = when {
                !mine -> clock
                message.isError -> "$clock !"
                message.read -> "$clock ✓✓"
                else -> "$clock ✓"
            }
            // The position is read at tap time, so it matches the message's index in the list.
            bubble.setOnClickListener { listener.onMessageClick(it, bindingAdapterPosition) }
            bindFiles(message.files)
        }

        private fun bindFiles(files: ArrayList<ServerImage>?) {
            attachments.removeAllViews()
            // Only image files, so a tap gives an index among images: files [a.pdf, b.jpg, c.png]
            // give images [b, c], and tapping c gives 1.
            val images = ArrayList(files.orEmpty().filter { isImage(it) })
            files.orEmpty().forEach { file ->
                if (isImage(file)) {
                    val size = Garnetix.getDimen(R.dimen.chat_message_image_size)
                    val image = ImageView(attachments.context)
                    image.layoutParams = LinearLayout.LayoutParams(size, size)
                    image.scaleType = ImageView.ScaleType.CENTER_CROP
                    Glide.with(image).load(file.link).into(image)
                    image.setOnClickListener { listener.onImageClick(images, images.indexOf(file)) }
                    attachments.addView(image)
                } else {
                    val name = TextView(attachments.context)
                    // The text after the last '/', so ".../docs/price.pdf" shows "price.pdf"; a
                    // null link shows nothing.
                    name.text = file.link?.substringAfterLast('/')
                    name.setOnClickListener { listener.onFileClick(file) }
                    attachments.addView(name)
                }
            }
        }
    }

    companion object {
        private const val TYPE_MESSAGE = 0
        private const val TYPE_SYSTEM = 1
        private val imageExtensions = setOf("jpg", "jpeg", "png", "gif", "webp")

        /**
         * The text after the last '.' compared lowercased, so "photo.JPG" counts as an image; a
         * link with no '.' compares the whole link and is not an image.
         */
        private fun isImage(file: ServerImage) =
            file.link?.substringAfterLast('.')?.lowercase(Locale.ROOT) in imageExtensions
    }
}
