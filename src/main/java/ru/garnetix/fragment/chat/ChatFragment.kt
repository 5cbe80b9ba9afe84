/*
 * Runs one chat screen. It shows a dialog's messages in a paged list and sends new messages, which
 * may carry uploaded attachments. When the first message goes to a dialog that has no id yet, it
 * creates that dialog on the server. Start data comes from the fragment arguments or from a dialog
 * load through the view model, and the message list lives both in the messages field and in
 * ChatAdapter, which most changes update together. Other components deliver events through
 * onActivityResult request codes, and results go back to DialogsFragment and
 * DialogSettingsFragment through sendResultToTarget. A chat toolbar is added to the shared toolbar
 * while the screen is resumed and removed in onPause, which also drops the loaded state unless an
 * album or settings screen was opened from here.
 */
package ru.garnetix.fragment.chat

import android.app.Activity
import android.content.Intent
import android.graphics.Shader
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.adapter.chat.ChatAdapter
import ru.garnetix.adapter.chat.MessageGalleryAdapter
import ru.garnetix.databinding.FragmentChatBinding
import ru.garnetix.dialog.DeleteDialog
import ru.garnetix.dialog.ErrorDialog
import ru.garnetix.fragment.AlbumFragment
import ru.garnetix.listener.PhotoClickListener
import ru.garnetix.migration.common.BlankViewModel
import ru.garnetix.migration.common.ErrorView
import ru.garnetix.migration.common.TileDrawable
import ru.garnetix.migration.common.compat.RootViewDeferringInsetsCallback
import ru.garnetix.migration.common.compat.TranslateDeferringInsetsAnimationCallback
import ru.garnetix.migration.common.core.BaseAppFragment
import ru.garnetix.migration.common.core.error.ApiError
import ru.garnetix.migration.common.getParcelable
import ru.garnetix.migration.common.getParcelableArrayList
import ru.garnetix.migration.common.getParcelableArrayListExtra
import ru.garnetix.migration.common.getParcelableExtra
import ru.garnetix.migration.common.recycler.sticky.StickyRecyclerHeadersDecoration
import ru.garnetix.migration.data.Api
import ru.garnetix.migration.data.network.FileLoader
import ru.garnetix.migration.entity.ChatUser
import ru.garnetix.migration.entity.Dialog
import ru.garnetix.migration.entity.Message
import ru.garnetix.migration.entity.ServerImage
import ru.garnetix.migration.entity.retrofit.request.DialogCreateRequest
import ru.garnetix.migration.entity.retrofit.request.DialogRequest
import ru.garnetix.migration.entity.retrofit.request.MessagesRequest
import ru.garnetix.migration.entity.retrofit.request.ReadMessagesRequest
import ru.garnetix.migration.entity.retrofit.request.SendMessageRequest
import ru.garnetix.migration.util.CropUtil
import ru.garnetix.migration.util.KeyboardUtil
import ru.garnetix.service.DownloadService
import ru.garnetix.util.AnalyticsHelper
import ru.garnetix.util.ColorUtils
import ru.garnetix.util.FileUtils
import ru.garnetix.util.PermissionUtils
import ru.garnetix.util.TypingFromManager
import ru.garnetix.util.TypingToManager

class ChatFragment : BaseAppFragment(), View.OnClickListener, ErrorView.ErrorListener {

    /**
     * Every request in this screen goes through executeQuery on this view model. The same view
     * model supplies the repository and the error and progress calls.
     */
    override val viewModel by lazy { ViewModelProvider(this)[BlankViewModel::class.java] }

    /**
     * Adapter for the strip of pending attachments. Its delete callback edits the attachments list
     * by position.
     */
    private val attachmentsAdapter by lazy { MessageGalleryAdapter(createPhotoClick()) }

    private val chatAdapter by lazy { ChatAdapter(createItemClick()) }
    /**
     * Stays null until it is read from the arguments or loaded. While it is null, onActivityResult
     * ignores every request code.
     */
    private var dialog: Dialog? = null
    /**
     * Set once a page comes back smaller than 30 messages, and cleared by clearState. While it is
     * set, loadListener stops asking for history.
     */
    private var isLoadingFinished = false
    /**
     * Index into messages of the last tapped message. onDeleteCodeReceived reads it after the
     * confirmation dialog, so it must still point at the same message by then.
     */
    private var lastClickedPosition = 0
    private var companyName: String? = null
    /**
     * Zero means no server dialog exists yet. In that case sending creates one, loadDataBackground
     * does nothing, the exit button is hidden and sendMessageToDialogs skips the dialogs list.
     */
    private var dialogId: Int = 0
    /**
     * Starts from the "bsID" argument and is replaced by the company of a loaded dialog.
     */
    private var companyID: Int = 0
    private var users = ArrayList<ChatUser>()
    /**
     * Index 0 holds the message whose id anchors the next history page. Live and sent messages are
     * inserted toward the end, where the list is scrolled.
     */
    private var messages = ArrayList<Message>()
    /**
     * Uploaded files waiting for the next message. sendMessage copies them into that message and
     * then empties this list.
     */
    private val attachments: ArrayList<ServerImage> = ArrayList()
    /**
     * Set before loadHistory starts and cleared in both of its callbacks, so only one history
     * request runs at a time.
     */
    private var isLoading = false
    /**
     * True while an album or settings screen opened from here covers this one. It keeps onPause
     * from dropping the loaded dialog, and onViewCreated resets it.
     */
    private var isDeep = false
    /**
     * LayoutInflater.inflate with a non-null root attaches the layout and returns the root. This
     * field therefore holds the shared toolbar, and lookups by id search the whole toolbar.
     */
    private var customToolbar: View? = null
    private lateinit var binding: FragmentChatBinding
    /**
     * Created only on SDK R and lower, where the window inset callbacks are not installed. It is
     * disabled in onDestroy.
     */
    private var keyboardUtil: KeyboardUtil? = null
    /**
     * Receives addTypingUser for each typing event of a known user and stop when that user's
     * message arrives.
     */
    private var typingManager: TypingFromManager? = null
    /**
     * Bound to the message field once the dialog loads, and told send after each message is sent.
     */
    private var typingToManager: TypingToManager? = null

    /**
     * Reloads the dialog without the progress bar when the application reports a return from the
     * background. Nothing happens while dialogId is 0.
     */
    override fun onStart() {
        super.onStart()
        val app = context.application as Garnetix
        if (app.fromBackground()) {
            loadDataBackground()
        }
    }

    /**
     * onPause removes the chat toolbar, so it has to be added again here.
     */
    override fun onResume() {
        super.onResume()
        AnalyticsHelper.sendView("Чат", this)
        initToolbar()
    }

    /**
     * Tapping a photo does nothing. Delete removes the attachment at the given index and rebinds
     * the strip so its visibility follows the new count.
     */
    private fun createPhotoClick() = object : PhotoClickListener {
        override fun onPhotoClick(v: View, position: Int) {}
        override fun onDeleteClick(position: Int) {
            attachments.removeAt(position)
            setupAttachments()
        }
    }

    private fun createItemClick(): OnMessageClick = object : OnMessageClick {
        override fun onMessageClick(view: View, position: Int) {
            messageClick(view, position)
        }

        override fun onFileClick(file: ServerImage) {
            fileClick(file)
        }

        override fun onImageClick(images: ArrayList<ServerImage>, position: Int) {
            imageClick(images, position)
        }
    }

    /**
     * The position is recorded for every tap, but only the user's own messages open the action
     * menu.
     */
    private fun messageClick(view: View, position: Int) {
        val message = messages[position]
        lastClickedPosition = position
        if (message.isFromMe()) {
            showPopup(view, message)
        }
    }

    /**
     * The permission branch requests code READ_EXTERNAL_STORAGE (22) with the write permission and
     * returns without downloading. Otherwise the file is passed to DownloadService under the
     * "file" extra.
     */
    private fun fileClick(file: ServerImage) {
        if (PermissionUtils.isGranted(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PermissionUtils.requestPermission(context,
                READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, Garnetix.getStr(R.string.permission_rationale_external))
            return
        }
        val intent = Intent(context, DownloadService::class.java)
        intent.putExtra("file", file)
        context.startService(intent)
    }

    /**
     * Setting isDeep keeps this screen's state through the onPause that the replacement triggers.
     */
    private fun imageClick(images: ArrayList<ServerImage>, position: Int) {
        isDeep = true
        parent.replaceFragment(AlbumFragment.newInstance(position, images))
    }

    /**
     * Only one of the first two menu items is made visible: item 0 for a message whose send
     * failed, item 1 for any other message.
     */
    private fun showPopup(anchor: View, message: Message) {
        val popup = PopupMenu(context, anchor)
        val inflater = popup.menuInflater
        inflater.inflate(R.menu.menu_my_message, popup.menu)
        if (message.isError) popup.menu.getItem(0).isVisible = true
        else popup.menu.getItem(1).isVisible = true
        popup.setOnMenuItemClickListener(createPopupClick(message))
        popup.show()
    }

    /**
     * Retry goes through createDialog while dialogId is still 0, and through sendMessage after
     * that. Returning false leaves the click unconsumed.
     */
    private fun createPopupClick(message: Message) = PopupMenu.OnMenuItemClickListener {
        if (it.itemId == net.garnetix.promnem.R.id.ivCheckbox) delete(message)
        if (it.itemId == R.id.retry_send) if (dialogId == 0) createDialog(message) else sendMessage(message)
        false
    }

    /**
     * A failed message is removed only locally, with no confirmation. For any other message a
     * DeleteDialog asks first, and the removal happens in onDeleteCodeReceived when
     * DeleteDialog.DELETE_CODE reaches onActivityResult.
     */
    private fun delete(message: Message) {
        if (message.isError) {
            removeMessage(message)
            return
        }
        val dialog = DeleteDialog()
        dialog.setHeader(Garnetix.getStr(R.string.attention))
        dialog.setMessage(Garnetix.getStr(R.string.sure_delete_message))
        dialog.show(childFragmentManager, "DeleteDialog")
    }

    /**
     * The view is not attached here; the fragment framework adds the returned root to the
     * container.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentChatBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Both onResume and setupContent call this, so the id check keeps a second chat toolbar from
     * being added. While dialog is null nothing is added, and setupContent adds it after the load.
     */
    private fun initToolbar() {
        if (context.toolbar.findViewById<View?>(R.id.chat_toolbar) == null && dialog != null) {
            customToolbar = LayoutInflater.from(context).inflate(R.layout.toolbar_chat, context.toolbar)
            customToolbar?.findViewById<View?>(R.id.chat_toolbar)?.setOnClickListener(this)
            setupToolbar()
        }
    }

    private fun setupToolbar() {
        setupDialogIcon()
        setupToolbarTitle()
    }

    /**
     * Without an icon, a short-name badge colored from the dialog id is shown, with 0 used when
     * there is no dialog. A client dialog shows chat_icon over an empty badge; any other dialog
     * shows its shortName.
     */
    private fun setupDialogIcon() {
        val tvShortName = customToolbar?.findViewById<TextView>(R.id.short_name)
        val ivIcon = customToolbar?.findViewById<ImageView>(net.garnetix.promnem.R.id.chat_icon)
        if (dialog?.icon == null) {
            tvShortName?.visibility = View.VISIBLE
            if (dialog?.isClient() == true) {
                ivIcon?.visibility = View.VISIBLE
                tvShortName?.text = ""
            } else {
                ivIcon?.visibility = View.GONE
                tvShortName?.text = dialog?.shortName
            }
            tvShortName?.background = ColorUtils.createFixedBackground(dialog?.id ?: 0)
        } else {
            // INVISIBLE rather than GONE keeps the badge's space in the toolbar layout.
            tvShortName?.visibility = View.INVISIBLE
        }
        val ivDialogIcon = customToolbar?.findViewById<ImageView>(net.garnetix.promnem.R.id.dialog_icon)
        // The Elvis return ends the method when the toolbar has no dialog_icon view. The icon is
        // loaded circle-cropped.
        Glide.with(ivDialogIcon ?: return).applyDefaultRequestOptions(
                RequestOptions.circleCropTransform()
        ).load(dialog?.icon).into(ivDialogIcon)
    }

    /**
     * Client dialogs show an online or offline status. Other dialogs show the member count
     * formatted into chat_count_members.
     */
    private fun setupToolbarTitle() {
        val tvName = customToolbar?.findViewById<TextView>(R.id.title_action)
        val tvMembers = customToolbar?.findViewById<TextView>(R.id.count_members)
        tvName?.text = dialog?.dialogName
        if (dialog?.isClient() == true) {
            tvMembers?.text = Garnetix.getStr(if (dialog?.isOnline() == true) R.string.online_status else R.string.offline_status)
        } else tvMembers?.text = Garnetix.getStr(R.string.chat_count_members, dialog?.userCount.toString())
        val ivFav = customToolbar?.findViewById<ImageView>(R.id.add_favourite)
        val ivExitDialog = customToolbar?.findViewById<ImageView>(R.id.exit_dialog)
        // Leaving is offered only for client dialogs that already exist on the server.
        ivExitDialog?.visibility = if (dialog?.isClient() == true && dialogId != 0) View.VISIBLE else View.GONE
        ivExitDialog?.setOnClickListener(this)

        ivFav?.setOnClickListener(this)
        ivFav?.setImageResource(if (dialog?.isFavorite() == true) R.drawable.ic_action_favorites_checked else R.drawable.ic_action_favorites_unchecked)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The chat background drawable is wrapped so that it repeats as a tile instead of being
        // stretched.
        binding.ivBackground.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.background_chat)?.let { TileDrawable(it, Shader.TileMode.REPEAT) })
        // On SDK R and lower, KeyboardUtil handles the keyboard. On newer systems, inset animation
        // callbacks are used instead.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            val mainLayout = requireView().findViewById<RelativeLayout>(R.id.rlMessage)
            keyboardUtil = KeyboardUtil(context, mainLayout)
            keyboardUtil?.enable()
        } else {
            // Newer systems animate the message panel and list together with the keyboard
            val callback = RootViewDeferringInsetsCallback(
                persistentInsetTypes = 0,
                deferredInsetTypes = WindowInsetsCompat.Type.ime()
            )
            // With DISPATCH_MODE_CONTINUE_ON_SUBTREE, the animation is also dispatched to views
            // inside rlMessage.
            ViewCompat.setWindowInsetsAnimationCallback(
                binding.rlMessage,
                TranslateDeferringInsetsAnimationCallback(
                    view = binding.rlMessage,
                    persistentInsetTypes = WindowInsetsCompat.Type.systemBars(),
                    deferredInsetTypes = WindowInsetsCompat.Type.ime(),
                    dispatchMode = WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE
                )
            )
            ViewCompat.setWindowInsetsAnimationCallback(
                binding.rvMessageList,
                TranslateDeferringInsetsAnimationCallback(
                    view = binding.rvMessageList,
                    persistentInsetTypes = WindowInsetsCompat.Type.systemBars(),
                    deferredInsetTypes = WindowInsetsCompat.Type.ime()
                )
            )
            // The same callback object serves as both the animation callback and the inset
            // listener of the root.
            ViewCompat.setWindowInsetsAnimationCallback(binding.root, callback)
            ViewCompat.setOnApplyWindowInsetsListener(binding.root, callback)
        }
        typingManager = TypingFromManager()
        typingToManager = TypingToManager(viewModel)
        isDeep = false
        // createDialog writes the new id back into the arguments, so a recreated view reads the
        // created dialog here rather than 0.
        dialogId = arguments?.getInt("dialog_id") ?: 0
        // Fragment fields outlive the view, so a dialog kept from an earlier view is not
        // overwritten by the argument copy.
        if (dialog == null) dialog = arguments?.getParcelableExtra("dialog", Dialog::class.java)
        companyName = arguments?.getString("title")
        companyID = arguments?.getInt("bsID") ?: 0
        // Argument users replace the kept list whenever the "users" key is present. Messages are
        // taken from the arguments only when none are kept.
        users = parseUsers()
        messages = parseMessages()
        setupRecycleView()
        setupAttachments()
        requireView().findViewById<ImageView>(R.id.attach_button).setOnClickListener(this)
        requireView().findViewById<EditText>(R.id.message_text).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.sendButton).setOnClickListener(this)
        // A dialog that exists but has no messages yet is loaded from the server. Otherwise the
        // kept or passed messages are shown at once.
        if (messages.isEmpty() && dialogId != 0) loadData()
        else setupContent()
    }

    private fun parseMessages(): ArrayList<Message> {
        if (messages.isNotEmpty()) return messages
        // The argument list is reversed before use.
        return arguments?.getParcelableArrayListExtra<Message>("messages", Message::class.java)?.apply { reverse() } ?: ArrayList()
    }

    private fun parseUsers(): ArrayList<ChatUser> {
        // Falls back to the current users when the key is missing.
        return arguments?.getParcelableArrayListExtra("users", ChatUser::class.java) ?: users
    }

    /**
     * Reassigning the adapter on each call is harmless, because the same lazy instance is used
     * every time.
     */
    private fun setupAttachments() {
        requireView().findViewById<RecyclerView>(R.id.rvAttachments).adapter = attachmentsAdapter
        requireView().findViewById<RecyclerView>(R.id.rvAttachments).isVisible = attachments.isNotEmpty()
        attachmentsAdapter.setImages(attachments)
    }

    /**
     * Reveals chat_layout, which the layout keeps hidden until content exists.
     */
    private fun setupContent() {
        initToolbar()
        requireView().findViewById<RelativeLayout>(R.id.chat_layout).isVisible = true
        setupAdapterParams()
    }

    private fun setupAdapterParams() {
        chatAdapter.setAll(messages)
        chatAdapter.setUsers(users)
    }

    /**
     * Shows the progress bar before the same load that onStart and updateDialogBackground's
     * sibling paths use without one.
     */
    private fun loadData() {
        showProgressBar()
        loadDataBackground()
    }

    private fun loadDataBackground() {
        if (dialogId == 0) return
        viewModel.executeQuery(
                viewModel.repository.apiLoadDialog(DialogRequest(dialogId,
                    showUsers = true,
                    loadMessages = true,
                    fromRating = false,
                    offset = 0,
                    companyId = companyID)),
                {
                    // On error the method returns before hideProgressBar, and the error goes to
                    // the global handler.
                    if (it.isError) {
                        viewModel.onGlobalError(it.error)
                        return@executeQuery
                    }
                    hideProgressBar()
                    // clearState resets the paging flags, so the threshold check below decides
                    // them again for this fresh first page.
                    clearState()
                    it.data.dialog.company?.let { company ->
                        companyID = company.id
                        companyName = company.name
                    }
                    if (it.data.messages == null) isLoadingFinished = true
                    else {
                        // Example: a total of 12 sets isLoadingFinished and no history is
                        // requested; a total of 45 leaves paging open.
                        if ((it.data.messages?.total ?: 0) < 30) isLoadingFinished = true
                        messages = it.data.messages?.list ?: ArrayList()
                    }
                    messages = it.data.messages?.list ?: ArrayList()
                    dialog = it.data.dialog
                    // The server list is reversed in place so that it matches the order described
                    // for the messages field.
                    messages.reverse()
                    users = it.data.usersList
                    // setupContent is skipped when the fragment is not visible. The adapter is
                    // filled either way.
                    if (isVisible) setupContent()
                    setupAdapterParams()
                    // Typing reports can be bound only now that dialogId is known to exist.
                    typingToManager?.bindView(binding.messageText, dialogId)
                    // Marks the newly shown messages as read once the list has items.
                    readWithDelay()
                },
                { viewModel.onGlobalError(it) }
        )
    }

    /**
     * Requests the page before messages[0].id. Because loadListener returns when messages is
     * empty, index 0 exists here.
     */
    private fun loadHistory() {
        viewModel.executeQuery(
                viewModel.repository.apiLoadMessages(MessagesRequest(dialogId, messages[0].id)),
                {
                    isLoading = false
                    if (it.isError) {
                        viewModel.onPagingError(it.error, messages.isEmpty())
                        return@executeQuery
                    }
                    // Results that arrive after paging has finished, for example after a fresh
                    // load, are dropped.
                    if (isLoadingFinished) return@executeQuery
                    val newMessages = it.data.messages
                    // The adapter receives the batch in server order. The list is then reversed in
                    // place before it is prepended to messages.
                    chatAdapter.addTop(newMessages)
                    newMessages.reverse()
                    messages.addAll(0, newMessages)
                    // Example: a batch of 30 keeps paging open, while a batch of 18 ends it.
                    if (newMessages.size < 30) isLoadingFinished = true
                },
                {
                    isLoading = false
                    viewModel.onPagingError(it, messages.isEmpty())
                }
        )
    }

    /**
     * Empties both message copies and resets the paging flags. It does not touch dialog, users or
     * dialogId.
     */
    private fun clearState() {
        messages.clear()
        chatAdapter.clear()
        isLoading = false
        isLoadingFinished = false
    }

    private fun setupRecycleView() {
        // With item animations off, bulk calls such as notifyDataSetChanged and addTop redraw the
        // list without animation.
        requireView().findViewById<RecyclerView>(R.id.rvMessageList).itemAnimator = null
        requireView().findViewById<RecyclerView>(R.id.rvMessageList).addOnScrollListener(messageScrollListener())
        requireView().findViewById<RecyclerView>(R.id.rvMessageList).addOnScrollListener(loadListener())
        requireView().findViewById<RecyclerView>(R.id.rvMessageList).adapter = chatAdapter
        val headersDecoration = StickyRecyclerHeadersDecoration(chatAdapter)
        requireView().findViewById<RecyclerView>(R.id.rvMessageList).addItemDecoration(headersDecoration)
        // onChanged fires only for notifyDataSetChanged, so the sticky headers are rebuilt after
        // full refreshes only.
        chatAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                headersDecoration.invalidateHeaders()
            }
        })
    }

    /**
     * Example: after a scroll state change that leaves position 4 first on screen, with no request
     * running and paging open, the next history page is requested; at position 6 nothing happens.
     */
    private fun loadListener(): RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            if (messages.isEmpty()) return
            val layoutManager = requireView().findViewById<RecyclerView?>(R.id.rvMessageList)?.layoutManager as LinearLayoutManager?
            val firstVisibleItem = layoutManager?.findFirstVisibleItemPosition() ?: 0
            if (firstVisibleItem < 6 && !isLoading && !isLoadingFinished) {
                isLoading = true
                loadHistory()
            }
        }
    }

    /**
     * Each change of scroll state also closes the keyboard.
     */
    private fun messageScrollListener(): RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            readMessages(newState)
            Garnetix.hideKeyboard(context)
        }
    }

    /**
     * The visible range is read from the layout manager, and each unseen, incoming, non-system
     * message in it is marked seen and sent in one request.
     */
    private fun readMessages(newState: Int) {
        val messagesForReading = ArrayList<Message>()
        val layoutManager = requireView().findViewById<RecyclerView?>(R.id.rvMessageList)?.layoutManager as LinearLayoutManager?
        val firstViewItem = layoutManager?.findFirstVisibleItemPosition() ?: 0
        val endIndex = layoutManager?.findLastVisibleItemPosition() ?: 0
        // Both ends must be real positions; an empty or not yet laid out list reports NO_POSITION.
        if (firstViewItem == RecyclerView.NO_POSITION || endIndex == RecyclerView.NO_POSITION) return
        // Messages are collected only once scrolling has stopped.
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            if (messages.isEmpty()) return
            for (i in firstViewItem..endIndex) {
                // Example: with positions 3 to 7 visible and 6 messages held, only indexes 3, 4
                // and 5 are checked.
                if (i < messages.size) {
                    val message = messages[i]
                    if (!message.isSeen && !message.isFromMe && !message.isSystem) {
                        // Marking the message locally before the request keeps a second idle event
                        // from sending it again.
                        message.makeSeen()
                        messagesForReading.add(message)
                    }
                }
            }
        }
        if (messagesForReading.isNotEmpty()) sendReadMessage(messagesForReading)
    }

    private fun readWithDelay() {
        // Posting to the view runs the check after the current pass instead of during it. If the
        // view is gone, view is null and nothing is scheduled.
        view?.postDelayed({ readMessages(RecyclerView.SCROLL_STATE_IDLE) }, 50)
    }

    private fun sendReadMessage(messagesForReading: ArrayList<Message>) {
        viewModel.executeQuery(
                viewModel.repository.apiReadMessages(ReadMessagesRequest(messagesForReading, dialogId)),
                {
                    if (it.isError) return@executeQuery
                    messagesForReading.forEach { message -> message.makeSeen() }
                    // The dialogs list is told to refresh its badges only while an activity is
                    // attached.
                    if (activity != null) context.sendResultToTarget(DialogsFragment::class.java, DialogsFragment.REQUEST_BADGES, Activity.RESULT_OK, Intent())
                },
                {}
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // No branch below runs until a dialog is known, including the typing and image-pick
        // branches.
        if (dialog == null) return
        when (requestCode) {
            1212 -> onRemoveMessageReceived(data)
            131 -> onReadMessageReceived(data)
            DialogsFragment.FAV_CODE -> setupFavoritesIcon(data)
            DeleteDialog.DELETE_CODE -> onDeleteCodeReceived()
            999 -> onUpdateDialogReceived(data)
            // The confirmation dialog built in exitDialogClick carries this code. On success,
            // DialogsFragment gets code 999 with mode EXIT_DIALOG and the dialog id, and then this
            // screen is closed with back.
            EXIT_DIALOG -> {
                showProgressDialog()
                viewModel.executeQuery(
                        viewModel.repository.apiExitDialog(dialogId, companyID),
                        {
                            if(it.isError) viewModel.onError(it.error)
                            else {
                                hideProgressDialog()
                                val newIntent = Intent().apply {
                                    putExtra("mode", DialogsFragment.EXIT_DIALOG)
                                    putExtra("dialog_id", dialogId)
                                }
                                context.findFragmentByClass(DialogsFragment::class.java)?.onActivityResult(999, Activity.RESULT_OK, newIntent)
                                context.onBackPressed()
                            }
                        },
                        { viewModel.onError(it) }
                )
            }
            // a new message arrived in some dialog
            888 -> {
                // Here data must be non-null, or the !! throws.
                val newMessageID = data!!.getIntExtra("message", 0)
                val dialogIdNew = data.getIntExtra("dialog_id", 0)
                // The message is fetched only when it has a non-zero id, belongs to this dialog
                // and is not already shown, which avoids duplicates when a sent message is echoed
                // back.
                if (newMessageID != 0 && !chatAdapter.containsMessage(newMessageID) && dialogIdNew == dialogId) loadSingleMessage(newMessageID)
            }
            DialogsFragment.UPDATE_DIALOG -> onUpdateDialog(data)
        }
        // somebody is typing in this dialog
        if (requestCode == 123141 && data != null) {
            // Typing events for other dialogs, or from users this screen doesn't know, are
            // ignored.
            if (dialogId != data.getIntExtra("dialog_id", 0)) return
            val userId = data.getIntExtra("user", 0)
            val user = users.firstOrNull { it.id == userId } ?: return
            typingManager?.addTypingUser(user)
        }
        // Only a successful pick starts an upload.
        if (requestCode == CropUtil.PICK_IMAGE && resultCode == Activity.RESULT_OK) onPickCodeReceived(data)
    }

    /**
     * The picked Uri becomes a file path, which is uploaded to Api.file while ProgressDialogLoader
     * shows progress. serverImageListener receives the result.
     */
    private fun onPickCodeReceived(data: Intent?) {
        val fileUri = data!!.data
        val filePath = FileUtils.getPath(context, fileUri)
        FileLoader(filePath, serverImageListener(), viewModel).apply {
            setLoadingWrapper(ProgressDialogLoader())
            upload(Api.file)
        }
    }

    /**
     * Each uploaded file joins the pending attachments, and the strip is rebound to show them.
     */
    private fun serverImageListener() = object : FileLoader.FilesLoadingListener {
        override fun onFilesLoaded(images: ArrayList<ServerImage>) {
            attachments.addAll(images)
            setupAttachments()
        }
    }

    /**
     * A missing extra counts as not favorite. The icon is redrawn only while the fragment is
     * visible, but the dialog flag is updated either way.
     */
    private fun setupFavoritesIcon(data: Intent?) {
        val isFavorite = data?.getBooleanExtra("favorite", false) ?: false
        dialog?.setFavorite(isFavorite)
        if (isVisible) {
            val ivFav = customToolbar?.findViewById<ImageView?>(R.id.add_favourite)
            ivFav?.setImageResource(if (isFavorite) R.drawable.ic_action_favorites_checked else R.drawable.ic_action_favorites_unchecked)
        }
    }

    /**
     * Incoming users are appended to the current list. The dialog is replaced by the one in the
     * intent, and the first incoming message goes through insertMessage.
     */
    private fun onUpdateDialog(data: Intent?) {
        val messages = data?.getParcelableArrayList("messages", Message::class.java)
        val users = data?.getParcelableArrayList("users", ChatUser::class.java) ?: ArrayList()
        this.users.addAll(users)
        this.dialog = data?.getParcelable("dialog", Dialog::class.java)
        if (messages != null) {
            val newMessage = messages[0]
            if (newMessage != null) insertMessage(newMessage)
        }
    }

    /**
     * Removes the message at lastClickedPosition on the server and then from both lists. The
     * progress dialog is hidden only on success.
     */
    private fun onDeleteCodeReceived() {
        val message = messages[lastClickedPosition]
        showProgressDialog()
        viewModel.executeQuery(
            viewModel.repository.apiRemoveMessage(message.id, 2),
            {
                if (it.isError) {
                    viewModel.onError(it.error)
                    return@executeQuery
                }
                hideProgressDialog()
                removeMessage(message)
            },
            { viewModel.onError(it) }
        )
    }

    /**
     * A message for this dialog is fetched and inserted, and the dialog itself is reloaded so the
     * toolbar and users stay current.
     */
    private fun onUpdateDialogReceived(data: Intent?) {
        val mode = data?.getIntExtra("mode", 0)
        val toDialog = data?.getIntExtra("dialog_id", 0)
        val messageID = data?.getIntExtra("message", 0) ?: 0
        if (toDialog == dialogId && messageID != 0) {
            loadSingleMessage(messageID)
            updateDialogBackground()
        }
    }

    /**
     * Refreshes the dialog, users and toolbar without clearing messages or paging, and errors are
     * ignored. setupAdapterParams already passes users to the adapter.
     */
    private fun updateDialogBackground() {
        viewModel.executeQuery(
                viewModel.repository.apiLoadDialog(DialogRequest(dialogId,
                        showUsers = true,
                        loadMessages = true,
                        fromRating = false,
                        offset = 0,
                        companyId = companyID)),
                {
                    if (it.isError) return@executeQuery
                    dialog = it.data.dialog
                    users = it.data.usersList
                    setupAdapterParams()
                    chatAdapter.setUsers(users)
                    if (isVisible) setupToolbar()
                },
                {}
        )
    }

    /**
     * A null intent or a different dialog id ends the method. Only the first message with a
     * matching id is removed.
     */
    private fun onRemoveMessageReceived(data: Intent?) {
        val toMessageId = data?.getIntExtra("message", 0)
        val toDialog = data?.getIntExtra("dialog_id", 0)
        if (toDialog != dialogId) return
        if (messages.isEmpty()) return
        val itr = messages.iterator()
        while (itr.hasNext()) {
            val message = itr.next()
            val messageId = message.id
            if (toMessageId != null && messageId == toMessageId) {
                removeMessage(message)
                // Removal changes the list outside this iterator, so another call to next would
                // throw ConcurrentModificationException.
                break
            }
        }
    }

    /**
     * Both copies must lose the message. The full refresh also rebuilds the sticky headers through
     * the observer set up in setupRecycleView.
     */
    private fun removeMessage(message: Message) {
        messages.remove(message)
        chatAdapter.remove(message)
        chatAdapter.notifyDataSetChanged()
    }

    /**
     * Messages of this dialog whose ids appear in messages_id are flagged read. The adapter is
     * refreshed even when the dialog id doesn't match.
     */
    private fun onReadMessageReceived(data: Intent?) {
        val messagesID = data?.getIntegerArrayListExtra("messages_id") ?: ArrayList()
        val dialogID = data?.getIntExtra("dialog_id", 0)
        val readerID = data?.getIntExtra("reader", 0)
        if (dialogID == dialogId) {
            val messagesItem = messages.asSequence().filter { messagesID.contains(it.id) }
            messagesItem.forEach {
                it.setRead(true)
            }
        }
        chatAdapter.notifyDataSetChanged()
    }

    private fun loadSingleMessage(messageID: Int) {
        viewModel.executeQuery(
                viewModel.repository.apiGetMessage(messageID),
                {
                    if (it.isError) viewModel.onError(it.error)
                    else {
                        // The sound player releases itself when playback completes.
                        MediaPlayer.create(context, R.raw.hangouts_message).apply { setOnCompletionListener { it.release() } }.start()
                        val user = users.firstOrNull { user -> user.id == it.data.userId }
                        // A message from a user clears that user's typing indicator.
                        if (user != null) typingManager?.stop(user)
                        insertMessage(it.data)
                    }
                },
                { viewModel.onError(it) }
        )
    }

    /**
     * The message is added to both copies, the list scrolls to the last item, the dialogs list
     * gets it as the latest message, and the visible items are marked read.
     */
    private fun insertMessage(message: Message) {
        // keep the list ordered by the time messages were added
        if (messages.isEmpty()) {
            messages.add(message)
            chatAdapter.add(message)
        } else for (i in 1..messages.size) {
            if (i == messages.size) {
                messages.add(message)
                chatAdapter.add(message)
                break
            }
            val currentMessage = messages[i]
            if (currentMessage.added > message.added) {
                messages.add(i, message)
                chatAdapter.add(i, message)
                break
            }
        }
        val recyclerView = requireView().findViewById<RecyclerView?>(R.id.rvMessageList)
        val layoutManager = recyclerView?.layoutManager as LinearLayoutManager?
        layoutManager?.scrollToPosition(chatAdapter.itemCount - 1)
        sendMessageToDialogs(message)
        readWithDelay()
    }

    private fun sendMessageToDialogs(message: Message) {
        // No dialog exists on the server yet, so the dialogs list has nothing to update.
        if (dialogId == 0) return
        sendResultToTarget(DialogsFragment::class.java, DialogsFragment.UPDATE_LAST_MESSAGE, Activity.RESULT_OK, Intent().apply {
            putExtra("message", message)
            putExtra("dialog", dialog)
        })
    }

    /**
     * Each registered view id maps to one action. Ids that match no branch are ignored.
     */
    override fun onClick(view: View) {
        if (view.id == net.garnetix.promnem.R.id.sendButton) sendMessageClick()
        if (view.id == R.id.add_favourite) changeFavoriteClick()
        if (view.id == R.id.chat_toolbar) chatDataClick()
        if (view.id == R.id.exit_dialog) exitDialogClick()
        if (view.id == net.garnetix.promnem.R.id.attach_button) checkPermissionGallery()
    }

    private fun checkPermissionGallery() {
        if (!checkStoragePermission()) return
        CropUtil.startImageChooser(context)
    }

    /**
     * A request is made with code READ_EXTERNAL_STORAGE (22) when PermissionUtils.isGranted
     * returns true, and false is returned then. checkPermissionGallery opens the image chooser
     * only on true.
     */
    private fun checkStoragePermission(): Boolean {
        if (PermissionUtils.isGranted(context, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
            PermissionUtils.requestPermission(context,
                READ_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE, Garnetix.getStr(R.string.permission_rationale_external))
            return false
        }
        return true
    }

    /**
     * setCustomCode makes the confirmation result come back as EXIT_DIALOG rather than as a
     * delete.
     */
    private fun exitDialogClick() {
        val dialog = DeleteDialog()
        dialog.setCustomCode(EXIT_DIALOG)
        dialog.setHeader(Garnetix.getStr(R.string.attention))
        dialog.setMessage(Garnetix.getStr(R.string.sure_exit_dialog))
        dialog.show(childFragmentManager, "DeleteDialog")
    }

    private fun sendMessageClick() {
        // A message needs text or at least one attachment. After sending, the field is cleared and
        // the typing manager is notified.
        if (requireView().findViewById<EditText>(R.id.message_text).text.isNotEmpty() || attachments.isNotEmpty()) {
            sendMessage(requireView().findViewById<EditText>(R.id.message_text).text.toString())
            requireView().findViewById<EditText>(R.id.message_text).text.clear()
            typingToManager?.send()
        }
    }

    /**
     * A dialog with id 0 has no settings to open. Setting isDeep keeps the state for the return.
     */
    private fun chatDataClick() {
        if (dialog?.id == 0) return
        isDeep = true
        parent.replaceFragment(DialogSettingsFragment.newInstance(dialog, users, companyName, companyID))
    }

    private fun changeFavoriteClick() {
        changeFavoriteClick(dialog)
    }

    /**
     * The server result is sent out with code 222 to this screen, to the settings screen and to
     * the dialogs list. This screen's own copy updates its icon through setupFavoritesIcon.
     */
    private fun changeFavoriteClick(dialog: Dialog?) {
        // A null dialog is sent as id 0.
        viewModel.executeQuery(
                viewModel.repository.apiFavorite(dialog?.id ?: 0),
                {
                    if (it.isError) {
                        viewModel.onError(it.error)
                        return@executeQuery
                    }
                    val favorites = it.data.favorite
                    val msg = Intent()
                    msg.putExtra("dialog_id", dialog?.id)
                    msg.putExtra("favorite", favorites)
                    sendResultToTarget(ChatFragment::class.java, DialogsFragment.FAV_CODE, Activity.RESULT_OK, msg)
                    sendResultToTarget(DialogSettingsFragment::class.java, DialogsFragment.FAV_CODE, Activity.RESULT_OK, msg)
                    sendResultToTarget(DialogsFragment::class.java, DialogsFragment.FAV_CODE, Activity.RESULT_OK, msg)
                },
                { viewModel.onError(it) }
        )
    }

    /**
     * Builds a local message and starts either dialog creation or sending. The message is shown
     * before the request returns, and the pending attachments are then cleared.
     */
    private fun sendMessage(str: String) {
        MediaPlayer.create(context, R.raw.facebook_pop).apply { setOnCompletionListener { it.release() } }.start()
        // The random id only identifies the message locally until the server answers with its own.
        val myMessage = Message(id = ColorUtils.createRandomID(), text = str)
        // The list is copied, so clearing attachments afterwards leaves the message's files
        // intact.
        myMessage.files = ArrayList(attachments)
        if (dialogId == 0) createDialog(myMessage)
        else sendMessage(myMessage)
        insertMessage(myMessage)
        attachments.clear()
        setupAttachments()
    }

    private fun createDialog(message: Message) {
        // dialog must be non-null here, or the !! throws. The request carries the company, the
        // message, the dialog and the users.
        viewModel.executeQuery(
                viewModel.repository.apiDialogCreate(DialogCreateRequest.createFromMessage(companyID, message, dialog!!, users), 3),
                {
                    if (it.isError) {
                        processCreateDialogError(it.error, message)
                        return@executeQuery
                    }
                    // clearState empties both copies, so the only message shown afterwards is the
                    // one the server returns. The local copy is discarded.
                    message.isError = false
                    clearState()
                    it.data.message?.let { it1 -> messages.add(it1) }
                    dialog = it.data.dialog
                    // The dialogs list receives the created dialog with code 31123.
                    sendDialogsToFragment(dialog!!)
                    dialogId = dialog?.id ?: 0
                    users = it.data.usersList
                    setupAdapterParams()
                    setupDialogIcon()
                    setupToolbarTitle()
                    // Written back into the arguments so that onViewCreated reads the new id if
                    // the view is recreated.
                    arguments?.putInt("dialog_id", dialogId)
                },
                { processCreateDialogError(viewModel.getApiError(it), message) }
        )
    }

    /**
     * Handles failures of both dialog creation and sending. The message is flagged as failed, so
     * its menu offers retry, and the server's error text is shown in an ErrorDialog.
     */
    private fun processCreateDialogError(error: ApiError, message: Message) {
        message.isError = true
        val bundle = Bundle()
        bundle.putString("error_message", error.message)
        val dialog = ErrorDialog()
        dialog.arguments = bundle
        dialog.show(childFragmentManager, "ErrorDialog")
        chatAdapter.notifyDataSetChanged()
    }

    /**
     * Only the dialogs list is told about the new dialog.
     */
    private fun sendDialogsToFragment(dialog: Dialog) {
        sendResultToTarget(DialogsFragment::class.java, DialogsFragment.ADD_DIALOG, Activity.RESULT_OK, Intent().apply {
            putExtra("dialog", dialog)
        })
    }

    /**
     * Also used by the retry action for a failed message once the dialog exists. On success the
     * server's id and added time replace the local ones.
     */
    private fun sendMessage(myMessage: Message) {
        viewModel.executeQuery(
                viewModel.repository.apiSendMessage(SendMessageRequest(myMessage, dialogId)),
                {
                    if (it.isError) {
                        processCreateDialogError(it.error, myMessage)
                        return@executeQuery
                    }
                    myMessage.id = it.data.id
                    myMessage.isError = false
                    myMessage.added = it.data.added
                    // A full refresh redraws the message with its new id and time and rebuilds the
                    // headers.
                    chatAdapter.notifyDataSetChanged()
                },
                { processCreateDialogError(viewModel.getApiError(it), myMessage) }
        )
    }

    /**
     * The state is dropped only when leaving for good, meaning no deeper screen was opened and the
     * fragment is no longer visible. The chat toolbar is removed on every pause.
     */
    override fun onPause() {
        super.onPause()
        if (!isDeep && !isVisible) {
            messages.clear()
            chatAdapter.clear()
            dialogId = 0
            users.clear()
            dialog = null
            isLoading = false
            isLoadingFinished = false
        }
        removeCustomToolbar()
        Garnetix.hideKeyboard(context)
    }

    private fun removeCustomToolbar() {
        // Only the view with id chat_toolbar is removed; other toolbar content stays.
        if (context.toolbar.findViewById<View?>(R.id.chat_toolbar) != null) context.toolbar.removeView(context.toolbar.findViewById(R.id.chat_toolbar))
    }

    override fun onDestroy() {
        super.onDestroy()
        // This is done in onDestroy, so the listener outlives onPause and view recreation.
        keyboardUtil?.disable()
    }

    /**
     * The error view's reload repeats the full load, with the progress bar.
     */
    override fun onReloadView() {
        loadData()
    }

    companion object {

        /**
         * The bundle supplies the keys that onViewCreated reads: dialog_id, dialog, title, bsID,
         * users and messages.
         */
        fun newInstance(arguments: Bundle?): ChatFragment {
            val fragment = ChatFragment()
            fragment.arguments = arguments
            return fragment
        }

        /**
         * Request code shared by the exit confirmation and its branch in onActivityResult.
         */
        const val EXIT_DIALOG = 5860
        /**
         * Request code for both permission requests made here.
         */
        const val READ_EXTERNAL_STORAGE = 22
    }

    /**
     * Maps the upload's start and end to the view model's progress dialog. Progress updates are
     * ignored.
     */
    inner class ProgressDialogLoader : FileLoader.LoadingCallback {
        override fun onCreate(max: Int) {
            viewModel.showProgressDialog()
        }

        override fun onDestroy() {
            viewModel.hideProgressDialog()
        }

        override fun onProgress(current: Int, max: Int) {}
    }

    /**
     * Callbacks that ChatAdapter receives through createItemClick, for taps on a message, a file
     * or an image in a message.
     */
    interface OnMessageClick {
        fun onMessageClick(view: View, position: Int)

        fun onFileClick(file: ServerImage)

        fun onImageClick(images: ArrayList<ServerImage>, position: Int)
    }
}
