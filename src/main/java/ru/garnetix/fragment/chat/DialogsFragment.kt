package ru.garnetix.fragment.chat

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.synthetic.main.fragment_list_dialogs.view.*

import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.activity.GarnetixActivity
import ru.garnetix.adapter.chat.DialogsAdapter
import ru.garnetix.databinding.FragmentListDialogsBinding
import ru.garnetix.fragment.wrapper.ChatWrapper
import ru.garnetix.listener.SimpleItemClickListener
import ru.garnetix.migration.common.BlankViewModel
import ru.garnetix.migration.common.ErrorView
import ru.garnetix.migration.common.getParcelable
import ru.garnetix.migration.common.getParcelableArrayList
import ru.garnetix.migration.common.core.BaseAppFragment
import ru.garnetix.migration.common.recycler.sticky.StickyRecyclerHeadersDecoration
import ru.garnetix.migration.data.RepositoryImpl
import ru.garnetix.migration.entity.Dialog
import ru.garnetix.migration.entity.Message
import ru.garnetix.migration.entity.retrofit.request.DialogRequest
import ru.garnetix.migration.entity.retrofit.request.DialogsRequest
import ru.garnetix.migration.entity.retrofit.response.MessagesBadgeResponse
import ru.garnetix.migration.util.BadgesHolder
import ru.garnetix.util.AnalyticsHelper
import ru.garnetix.util.Paging

class DialogsFragment : BaseAppFragment(), ErrorView.ErrorListener {

    companion object {
        const val FAV_CODE = 222
        const val UPDATE_LAST_MESSAGE = 333
        const val CHANGE_DIALOG = 32
        const val CREATE_DIALOG = 45
        const val ADD_DIALOG = 31123
        const val EXIT_DIALOG = 56
        const val UPDATE_DIALOG = 2313112
        const val REQUEST_BADGES = 112
    }

    private var paging: Paging? = null
    private val viewModelLazy by lazy { ViewModelProvider(this).get(BlankViewModel::class.java) }
    private var binding: FragmentListDialogsBinding? = null
    private val dialogsAdapter: DialogsAdapter by lazy { DialogsAdapter(createDialogClick()) }
    private var dialogs: ArrayList<Dialog> = ArrayList()
    private var hasFavorites = false
    override val viewModel: BlankViewModel
        get() {
            return viewModelLazy
        }

    override fun getContext(): GarnetixActivity {
        return activity as GarnetixActivity
    }

    override fun onStart() {
        super.onStart()
        // The list is reloaded from the first page only when the app returns from the background.
        if ((getContext().application as Garnetix).fromBackground()) {
            loadDialogsBackground()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentListDialogsBinding.inflate(inflater, container, false)
        return binding?.root
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().dialogs_layout.visibility = View.VISIBLE
        requireView().rvDialogs.adapter = dialogsAdapter
        paging?.bindRecyclerView(requireView().rvDialogs)
        val decor = StickyRecyclerHeadersDecoration(dialogsAdapter)
        requireView().rvDialogs.addItemDecoration(decor)
        // The sticky headers are rebuilt after a full data change so that they match the reordered
        // list.
        dialogsAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                decor.invalidateHeaders()
            }
        })
        requireView().refresh_dialogs.setOnRefreshListener {
            loadDialogsBackground()
        }
        refreshList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AnalyticsHelper.sendView("Диалоги", this)
        setHasOptionsMenu(true)
        // The cursor for the next page is the `updated` value of the last loaded dialog divided by
        // 1000, for example 5000 becomes 5. An empty list sends 0, which `loadDialogs` treats as a
        // first-page load.
        paging = Paging { _, _ ->
            loadDialogs(if (dialogs.isEmpty()) 0 else dialogs.last().updated / 1000)
        }.apply {
            setLimit(20)
        }
    }

    private fun createDialogClick(): SimpleItemClickListener {
        return SimpleItemClickListener { _, position ->
            startChat(Bundle().apply {
                putInt("dialog_id", dialogs[position].id)
            })
        }
    }

    private fun startChat(args: Bundle) {
        parent.replaceFragment(ChatWrapper.newInstance(args))
    }

    override fun onResume() {
        super.onResume()
        getContext().setCurrentTitle(Garnetix.getStr(R.string.dialogs_title))
    }

    fun requestDialogBadge() {
        viewModel.executeQuery(viewModel.repository.apiLoadChatBadge("client"), {
            setupBadges(it.data)
            dialogsAdapter.notifyDataSetChanged()
        }, {

        })
    }

    private fun setupBadges(data: MessagesBadgeResponse.MessagesBadgeData) {
        dialogs.forEach { dialog ->
            if (data.dialogBadges.containsKey(dialog.id)) {
                // The cast throws if a badge value is not numeric. Dialogs with no entry in the
                // response are reset to 0.
                dialog.badges = (data.dialogBadges[dialog.id] as Number).toInt()
            } else {
                dialog.badges = 0
            }
        }
        BadgesHolder.updateBadgesChat(data.count)
    }

    /**
     * A timestamp of 0 means the first page. It shows the progress bar and replaces the whole
     * list. Any other value appends to the current list.
     */
    private fun loadDialogs(timestamp: Long) {
        if (timestamp == 0L) {
            viewModel.showProgressBar()
        }
        viewModel.executeQuery(
            RepositoryImpl
                .getInstance()
                .apiLoadDialogs(DialogsRequest(timestamp, false), 3),
            { responseModel ->
                viewModel.hideProgressBar()
                if (responseModel.isError) {
                    view?.refresh_dialogs?.isRefreshing = false
                    viewModel.onPagingError(responseModel.error, timestamp == 0L)
                    return@executeQuery
                }
                val result = ArrayList<Dialog>()
                // Favorites are flagged here so that `sortDialogs` can later keep them in the
                // leading group. A first page starts over without them.
                if (timestamp == 0L) hasFavorites = false
                responseModel.data.favorites.forEach { dialog ->
                    dialog.isFavorite = true
                    hasFavorites = true
                }
                result.addAll(responseModel.data.favorites)
                result.addAll(responseModel.data.dialogs)
                dialogsAdapter.setHasFavorites(hasFavorites)
                // Only the regular dialogs count toward the page size, so the favorites returned
                // with a page never decide whether another page exists.
                paging?.updateState(responseModel.data.dialogs.size)
                // The adapter and `dialogs` must hold the same items in the same order, because a
                // click position is used as an index into `dialogs`.
                if (timestamp == 0L) {
                    dialogs = result
                    dialogsAdapter.setAll(result)
                } else {
                    dialogsAdapter.addAll(result)
                    dialogs.addAll(result)
                }
                setupLayouts()
                if (view?.refresh_dialogs?.isRefreshing == true) {
                    view?.refresh_dialogs?.isRefreshing = false
                }
            },
            { error ->
                view?.refresh_dialogs?.isRefreshing = false
                viewModel.onPagingError(error, timestamp == 0L)
            }
        )
    }

    private fun loadDialogsBackground() {
        // The paging state is reset together with the list, so the next scroll-triggered load
        // starts from the first page again.
        paging?.reset()
        dialogs = ArrayList()
        dialogsAdapter.clear()
        loadDialogs(0)
    }

    /**
     * Favorites come first and each group is ordered newest first. This only reorders `dialogs`.
     * Callers must call `refreshList` to show the new order.
     */
    private fun sortDialogs() {
        val result = ArrayList<Dialog>()
        val other = ArrayList<Dialog>()
        dialogs.forEach {
            if (it.isFavorite) {
                result.add(it)
            } else {
                other.add(it)
            }
        }
        dialogsAdapter.setHasFavorites(result.isNotEmpty())
        sortByDateFavorites(result)
        sortByDateOther(other)
        dialogs = arrayListOf()
        dialogs.addAll(result)
        dialogs.addAll(other)
    }

    private fun sortByDateOther(other: ArrayList<Dialog>) {
        // This sorts in ascending order and then reverses, which gives newest first. Dialogs with
        // equal `updated` values also come out in reversed order.
        other.sortWith { dialog, comparingDialog ->
            dialog.updated.compareTo(comparingDialog.updated)
        }
        other.reverse()
    }

    private fun sortByDateFavorites(favorites: ArrayList<Dialog>) {
        favorites.sortWith { dialog, comparingDialog ->
            dialog.updated.compareTo(comparingDialog.updated)
        }
        favorites.reverse()
    }

    /**
     * Each request code is checked on its own. Codes 888 and 123141 require a non-null `data`,
     * otherwise `!!` throws.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (requestCode == 888) {
            onMessageReceived(data!!)
        }

        if (requestCode == 999) {
            onDialogsCodeReceived(data)
        }

        if (requestCode == FAV_CODE) {
            changeFavorite(data)
        }

        if (requestCode == UPDATE_LAST_MESSAGE) {
            onUpdateDialogReceived(data)
        }

        if (requestCode == 131) {
            onReadMessageReceived(data)
        }

        if (requestCode == ADD_DIALOG) {
            onAddDialogReceived(data)
        }

        if (requestCode == UPDATE_DIALOG) {
            onUpdateDialog(data)
        }

        if (requestCode == REQUEST_BADGES) {
            requestDialogBadge()
        }

        if (requestCode == 123141) {
            val dialogID = data!!.getIntExtra("dialog_id", 0)
            dialogsAdapter.postWriting(dialogID)
        }

    }

    private fun changeFavorite(data: Intent?) {
        val isFavorite = data?.getBooleanExtra("favorite", false)
        // If `dialog_id` is missing, it defaults to 0, so no dialog matches unless one has id 0.
        // The list is re-sorted in every case.
        val dialogID = data?.getIntExtra("dialog_id", 0)
        dialogs.forEach { dialog ->
            if (dialogID != null && dialog.id == dialogID) {
                dialog.isFavorite = isFavorite == true
            }
        }
        sortDialogs()
        refreshList()
    }


    private fun onUpdateDialog(data: Intent?) {
        var updated = false
        val dialog: Dialog? = data?.getParcelable( "dialog", Dialog::class.java)
        val messages = data?.getParcelableArrayList<Message>("messages", Message::class.java)
        val list = messages ?: ArrayList()
        // This throws if `messages` is absent or empty, so callers must send at least one message.
        dialog?.message = list[0]
        for (index in dialogs.indices) {
            if (dialog != null && dialogs[index].id == dialog.id) {
                updated = true
                dialogs[index] = dialog
                sortDialogs()
                refreshList()
                break
            }
        }
        // An unknown dialog is appended, and the list is then re-sorted so that it lands in its
        // proper place.
        if (!updated) {
            if (dialog != null) {
                dialogs.add(dialog)
            }
            sortDialogs()
            refreshList()
        }
    }

    private fun onAddDialogReceived(data: Intent?) {
        val dialog: Dialog? = data?.getParcelable("dialog", Dialog::class.java)
        if (dialog != null) {
            dialogs.add(dialog)
        }
        sortDialogs()
        refreshList()
    }

    private fun onReadMessageReceived(data: Intent?) {
        requestDialogBadge()
        val idsRead = data?.getIntegerArrayListExtra("messages_id") ?: ArrayList()
        val dialogID = data?.getIntExtra("dialog_id", 0)
        dialogs.forEach {
            if (dialogID != null && it.id == dialogID) {
                // This `return` leaves the whole method, not just this iteration, when the
                // matching dialog has no last message.
                val lastMessage = it.message ?: return
                // Only my own unread last message is marked as read, and only if its id appears in
                // the list of read ids.
                if (lastMessage.isFromMe && !lastMessage.read && idsRead.contains(lastMessage.id)) {
                    lastMessage.read = true
                    dialogsAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    private fun onUpdateDialogReceived(data: Intent?) {
        val lastMessage: Message? = data?.getParcelable("message", Message::class.java)
        val dialog: Dialog? = data?.getParcelable("dialog", Dialog::class.java)
        updateMessage(lastMessage, dialog?.id ?: 0)
        refreshList()
    }

    private fun updateMessage(lastMessage: Message?, dialogID: Int) {
        for (dialog in dialogs) {
            if (dialog.id == dialogID) {
                // A matching dialog requires a non-null message. Copying `added` into `updated`
                // makes the sort move the dialog to the top.
                dialog.updated = lastMessage!!.added
                dialog.message = lastMessage
                sortDialogs()
                return
            }
        }
        // If the dialog is not in the list, it is fetched and appended as a new one.
        loadData(dialogID, CREATE_DIALOG)
    }

    private fun onDialogsCodeReceived(data: Intent?) {
        val code = data?.getIntExtra("mode", 0)
        val dialogID = data?.getIntExtra("dialog_id", 0) ?: 0

        if (code != null && code == CREATE_DIALOG) {
            loadData(dialogID, code)
        }
        if (code != null && code == EXIT_DIALOG) {
            // The exit mode removes the dialog locally without a server request.
            dialogs.removeIf { it.id == dialogID }
            refreshList()
        }
        if (code != null && code == CHANGE_DIALOG) {
            loadData(dialogID, code)
        }
    }

    private fun loadData(dialogID: Int, mode: Int) {
        viewModel.executeQuery(
            RepositoryImpl
                .getInstance()
                .apiLoadDialog(
                    DialogRequest(
                        dialogID = dialogID,
                        updateChat = false,
                        isSalon = false,
                        showMessages = true,
                        size = 0,
                        toTimestamp = 0
                    )
                ),
            { response ->
                if (response.isError) {
                    viewModel.onError(response.error)
                } else {
                    val dialog = response.data.dialog
                    // In create mode the dialog is appended. In any other mode it replaces an
                    // existing entry with the same id, and nothing changes if there is no such
                    // entry.
                    if (mode == CREATE_DIALOG) {
                        dialogs.add(dialog)
                    } else {
                        updateDialog(dialog)
                    }
                    sortDialogs()
                    refreshList()
                }
            }, { error ->
                viewModel.onError(error)
            }
        )

    }

    private fun refreshList() {
        dialogsAdapter.setAll(dialogs)
        setupLayouts()
    }

    private fun setupLayouts() {
        view?.empty_layout?.visibility = if(dialogs.isEmpty()) View.VISIBLE else View.GONE
        view?.dialogs_layout?.visibility = if(dialogs.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun updateDialog(dialog: Dialog) {
        for (i in dialogs.indices) {
            if (dialogs[i].id == dialog.id) {
                dialogs[i] = dialog
                break
            }
        }
    }

    private fun onMessageReceived(data: Intent) {
        val messageID = data.getIntExtra("message", 0)
        val dialogID = data.getIntExtra("dialog_id", 0)
        // The message is fetched only while the fragment is visible.
        if (isVisible) {
            loadSingleMessage(messageID, dialogID)
        }
    }

    private fun loadSingleMessage(messageID: Int, dialogID: Int) {
        viewModel.executeQuery(
            viewModel.repository.apiGetMessage(messageID),
            { response ->
                if (response.isError) {
                    viewModel.onError(response.error)
                } else {
                    // The sound plays for every fetched message, but badges are requested again
                    // only for messages from the other side.
                    MediaPlayer.create(getContext(), R.raw.hangouts_message).apply { setOnCompletionListener { it.release() } }.start()
                    if (!response.data.isFromMe) {
                        requestDialogBadge()
                    }
                    updateMessage(response.data, dialogID)
                    refreshList()
                    // This clears the typing indicator that `postWriting` shows for this dialog.
                    dialogsAdapter.stopWrite(dialogID)
                }
            }, { error ->
                viewModel.onError(error)
            }
        )
    }

    override fun onDestroyView() {
        // The binding must not outlive the view, which is destroyed before the fragment itself.
        binding = null
        super.onDestroyView()
    }

    /**
     * The retry from the error view loads the first page again, which replaces the list.
     */
    override fun onReloadView() {
        loadDialogs(0)
    }
}
