/*
 * Shows the reserved appointments passed in the arguments and lets the user delete them, edit
 * their comments, accept conditions and then confirm, move or prepay the booking. `newInstance`
 * packs the multi-entry list and the optional reservation; `onCreate` unpacks them and configures
 * both adapters. `onViewCreated` picks the one-time or different-time layout from the first multi
 * entry's mode and wires the buttons to the confirm or move API calls, or to `PaymentFragment`,
 * which reports back through `onSuccessPay`/`onFailurePay`. `multiEntries` is the shared model
 * that adapters, cancel calls, the comment dialog and the final result all read and mutate.
 * `clickedEntry` and `clickedMultiEntry` carry the comment target from `showDescription` to
 * `onActivityResult`.
 */
package ru.garnetix.fragment.multientry.summary

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import kotlinx.android.synthetic.main.fragment_super_entry_summary.*
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.activity.EntryActivity
import ru.garnetix.dialog.entry.DescriptionDialog
import ru.garnetix.fragment.multientry.TimeTypeFragment
import ru.garnetix.fragment.multientry.prepayment.PaymentFragment
import ru.garnetix.migration.common.BlankViewModel
import ru.garnetix.migration.common.core.BaseAppFragment
import ru.garnetix.migration.common.getParcelableArrayListExtra
import ru.garnetix.migration.common.getParcelableExtra
import ru.garnetix.migration.data.RepositoryImpl
import ru.garnetix.migration.entity.Entry
import ru.garnetix.migration.entity.Master
import ru.garnetix.migration.entity.MultiEntry
import ru.garnetix.migration.entity.retrofit.request.MoveAppointmentRequest
import ru.garnetix.migration.entity.retrofit.request.ReservationCancelRequest
import ru.garnetix.migration.entity.retrofit.request.ReservationConfirmRequest
import ru.garnetix.migration.entity.retrofit.response.ReservationResponse
import ru.garnetix.migration.module.entry.ConditionsBottomDialog
import ru.garnetix.preferences.Preferences
import ru.garnetix.util.AmPmUtils
import ru.garnetix.util.AnalyticsHelper
import ru.garnetix.util.GarnetixUtils

class SuperEntrySummary : BaseAppFragment(), PaymentFragment.Callback {

    companion object {
        /**
         * Request code matched in `onActivityResult` to route the comment dialog's result to
         * `onDescriptionReceived`.
         */
        const val DESCRIPTION_CODE = 21312
        const val RESERVATION = "RESERVATION"

        /**
         * The list goes under "super_entry" and the reservation under `RESERVATION`. A null
         * reservation is read back as null in `onCreate`, which makes `setupButtons` fall through
         * to the plain record or payment button branch.
         */
        fun newInstance(multiEntries: ArrayList<MultiEntry>, reservation: ReservationResponse.Data?): SuperEntrySummary {
            val arguments = Bundle()
            arguments.putParcelableArrayList("super_entry", multiEntries)
            arguments.putParcelable(RESERVATION, reservation)
            val fragment = SuperEntrySummary()
            fragment.arguments = arguments
            return fragment
        }
    }
    var reservation : ReservationResponse.Data? = null

    /**
     * Set in `onViewCreated` from the first multi entry's mode. It decides which adapter is shown
     * and which delete and cancel path the listener takes.
     */
    private var isOneTime = false

    /**
     * Casts the host activity, so this fragment only works inside `EntryActivity`. Any other host
     * throws `ClassCastException` on the first call.
     */
    override fun getContext(): EntryActivity = activity as EntryActivity

    override fun onResume() {
        super.onResume()
        context.setCurrentTitle(R.string.entry_saving)
    }

    /**
     * Both adapters get their own listener from `createDeleteListener`, but each listener checks
     * `isOneTime` when it is invoked, not when it is created.
     */
    private val multiOneAdapter by lazy {
        MultiOneTimeAdapter(createDeleteListener())
    }
    private val multiDiffTimeAdapter by lazy {
        MultiDiffTimeAdapter(createDeleteListener())
    }

    /**
     * Filled from the arguments in `onCreate`. `onViewCreated`, `cancelDiff`, `setupAdapter` and
     * `moveRecordApiCall` read index 0, so at least one multi entry is expected.
     */
    private var multiEntries = ArrayList<MultiEntry>()
    /**
     * Indexes into the entries of `multiEntries[clickedMultiEntry]`, remembered while the comment
     * dialog is open.
     */
    private var clickedEntry = 0
    private var clickedMultiEntry = 0
    override val viewModel by lazy { ViewModelProvider(this)[BlankViewModel::class.java] }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AnalyticsHelper.sendView("Подтверждение записи", this)
        setHasOptionsMenu(true)
        multiEntries = arguments?.getParcelableArrayListExtra("super_entry", MultiEntry::class.java)
                ?: ArrayList()
        reservation = arguments?.getParcelableExtra(RESERVATION, ReservationResponse.Data::class.java)
        // Touching the lazy adapters here creates them before any view exists, so they already
        // hold conditions and currency when `setupAdapter` attaches them.
        multiOneAdapter.setConditions(reservation?.conditions)
        multiOneAdapter.setCurrency(context.company?.currency)
        multiDiffTimeAdapter.setConditions(reservation?.conditions)
        multiDiffTimeAdapter.setCurrency(context.company?.currency)
    }



    private fun createDeleteListener(): ChangeEntryListener {
        return object : ChangeEntryListener {
            /**
             * In one-time mode the position indexes `multiEntries` and removes a whole multi
             * entry. Otherwise it indexes the entries of the first multi entry. The cancel call
             * runs first because it reads the item at that position before it is removed, and the
             * local removal does not wait for the server response.
             */
            override fun onDelete(position: Int) {
                if (isOneTime) {
                    cancelOne(position)
                    multiEntries.removeAt(position)
                    multiOneAdapter.notifyDataSetChanged()
                } else {
                    cancelDiff(position)
                    multiEntries[0].removeEntryAt(position)
                    multiDiffTimeAdapter.notifyDataSetChanged()
                }
            }

            /**
             * Both indices are stored so that `onDescriptionReceived` can write the returned
             * comment back to the same entry.
             */
            override fun onCommentClicked(position: Int, multiEntryPosition: Int) {
                clickedEntry = position
                clickedMultiEntry = multiEntryPosition
                showDescription()
            }

            override fun onConditionsClicked(condition: ReservationResponse.Condition) {
                val conditionsBottomDialog = ConditionsBottomDialog.newInstance(condition)
                conditionsBottomDialog.show(childFragmentManager)
            }
        }
    }

    private fun showDescription() {
        val arguments = Bundle()
        // A null entry from `getEntryAt` passes a null description, so the dialog opens with no
        // prefilled text.
        arguments.putString("description", multiEntries[clickedMultiEntry].getEntryAt(clickedEntry)?.comment)
        val fragment = DescriptionDialog()
        fragment.setCustomTitle(Garnetix.getStr(R.string.comment))
        fragment.setCustomMessage(Garnetix.getStr(R.string.leave_comment))
        fragment.arguments = arguments
        fragment.show(childFragmentManager, "DescriptionDialog")
    }

    /**
     * Collects the server ids of every source in the chosen multi entry. An id of 0 means the
     * source was never saved, and if none remain no request is sent. A successful response does
     * nothing, while error responses and thrown errors both go to `viewModel.onError`.
     */
    fun cancelOne(position: Int) {
        val ids = ArrayList<Long>();
        multiEntries[position].sources.forEach { if (it.id != 0L) ids.add(it.id) }
        if (ids.isEmpty()) return;
        viewModel.executeQuery(viewModel.repository.apiReservationCancel(ReservationCancelRequest(ids, context.companyId)),
                { response ->
                    if (response.isError){
                        viewModel.onError(response.error)
                    }
                },
                {
                    viewModel.onError(it)
                }
        )
    }
    /**
     * Same as `cancelOne`, but for a single entry of the first multi entry, used in different-time
     * mode.
     */
    fun cancelDiff(position: Int) {
        val ids = ArrayList<Long>();
        multiEntries[0].getEntryAt(position)?.let {
            if (it.id != 0L) ids.add(it.id)
        }
        if (ids.isEmpty()) return;
        viewModel.executeQuery(viewModel.repository.apiReservationCancel(ReservationCancelRequest(ids, context.companyId)),
                {
                    if (it.isError){
                        viewModel.onError(it.error)
                    }
                },
                {
                    viewModel.onError(it)
                }
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_super_entry_summary, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val company = multiEntries[0].company
        // The first multi entry's mode stands for the whole list when choosing the layout.
        isOneTime = multiEntries[0].mode == TimeTypeFragment.ONE
        if (company?.images != null) {
            Glide.with(context)
                    .applyDefaultRequestOptions(RequestOptions.circleCropTransform())
                    .load(company.images?.big ?: "")
                    .into((logo))
        }
        company_name.text = company?.name
        // A company with an address shows its formatted address string. A null company or address
        // hides the field instead.
        company?.address?.let { beauty_shop_address.text = company.getAddressString() } ?: kotlin.run {
            beauty_shop_address.visibility = View.GONE
        }
        setupAdapter()
        setupButtons()
        // Checking the box only restyles `btnConditions`. The acceptance itself is enforced by the
        // `btnPayment` click handler below.
        cbAccept.setOnCheckedChangeListener { compoundButton, b ->
            if (b){
                btnConditions.background = Garnetix.getDrwbl(R.drawable.green_gradient)
                btnConditions.setTextColor(Garnetix.getClr(R.color.white))
            } else {
                btnConditions.setBackgroundColor(Garnetix.getClr(R.color.gray_6))
                btnConditions.setTextColor(Garnetix.getClr(R.color.gray_tertiary))
            }
        }
        btnPayment.setOnClickListener {
            if (!cbAccept.isChecked) return@setOnClickListener
            // Uses plain `let` on a nullable value, so both a missing reservation and a missing
            // `acquiringV2` link reach the `payLink == null` branch and go straight to the move or
            // create call.
            reservation?.acquiringV2.let { payLink ->
                if (payLink == null) {
                    when (context.createMode) {
                        EntryActivity.MOVE_MODE -> {
                            moveRecordApiCall()
                        }
                        else -> {
                            createRecordApiCall()
                        }
                    }
                } else {
                    val builder = Uri.parse(payLink).buildUpon()
                    // Record ids are numbered consecutively: all sources of all multi entries
                    // first, then all copies. For example, two sources and one copy give
                    // `records[0]` and `records[1]` from the sources and `records[2]` from the
                    // copy.
                    multiEntries
                        .flatMap { it.sources }
                        .plus(multiEntries.flatMap { it.copies })
                        .forEachIndexed { i, e ->
                            builder.appendQueryParameter("records[$i]", e.id.toString())
                        }
                    // With a null company, `toString()` on the null id yields the text "null".
                    builder.appendQueryParameter("company", company?.id.toString())
                    builder.appendQueryParameter("token", Preferences.getInstance().token)
                    builder.appendQueryParameter("theme", if (RepositoryImpl.getInstance().isDarkTheme) "dark" else "light")
                    context.replaceFragment(PaymentFragment.newInstance(builder.build().toString(), this))
                }

            }


        }
        record_button.setOnClickListener {
            when (context.createMode) {
                EntryActivity.MOVE_MODE -> {
                    moveRecordApiCall()
                }
                else -> {
                    createRecordApiCall()
                }
            }
        }
        // Opens the payment page from the older `acquiring` link, with this fragment as the
        // callback that receives the payment outcome.
        payment_button.setOnClickListener {
            context.replaceFragment(
                PaymentFragment.newInstance(reservation?.acquiring, this@SuperEntrySummary)
            )
        }
    }

    /**
     * Chooses one of three layouts. With non-empty conditions, the acceptance block is shown, and
     * its button is labelled for payment when `acquiringV2` exists, otherwise for move or entry.
     * Without conditions, `payment_button` is shown if `acquiring` exists, otherwise
     * `record_button`.
     */
    private fun setupButtons() {
        if (reservation?.conditions?.isNotEmpty() == true){
            record_button.visibility = View.GONE
            llConditionsAccept.visibility = View.VISIBLE
            if (reservation?.acquiringV2 != null) {
                btnConditions.text = Garnetix.getStr(R.string.title_payment_button)
            }
            else {
                when (context.createMode){
                    EntryActivity.MOVE_MODE -> {
                        btnConditions.setText(R.string.move)
                    }
                    else -> {
                        btnConditions.setText(R.string.entry)
                    }
                }
            }

        } else  {
            llConditionsAccept.visibility = View.GONE
            if (reservation?.acquiring != null) {
                payment_button.visibility = View.VISIBLE
                record_button.visibility = View.GONE

            } else {
                record_button.visibility = View.VISIBLE
                payment_button.visibility = View.GONE
                when (context.createMode){
                    EntryActivity.MOVE_MODE -> {
                        record_button.setText(R.string.move)
                    }
                    else -> {
                        record_button.setText(R.string.entry)
                    }
                }
            }
        }

    }

    /**
     * One-time mode hands the adapter the whole list. Different-time mode hands it only the first
     * multi entry, whose entries are the rows.
     */
    private fun setupAdapter() {
        if (isOneTime) {
            multiOneAdapter.setMultiEntries(multiEntries)
            multiOneAdapter.setWorkers(context.workerList)
            multi_entry_list.adapter = multiOneAdapter
        } else {
            multiDiffTimeAdapter.setModel(multiEntries[0])
            multiDiffTimeAdapter.setWorkers(context.workerList)
            multi_entry_list.adapter = multiDiffTimeAdapter
        }
    }

    /**
     * Only the comment dialog's code is handled. The result code is not checked, so a null data
     * intent sets the comment to null.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            DESCRIPTION_CODE -> onDescriptionReceived(data)
        }
    }

    private fun onDescriptionReceived(data: Intent?) {
        val comment = data?.getStringExtra("description")
        multiEntries[clickedMultiEntry].getEntryAt(clickedEntry)?.comment = comment
        if (isOneTime)
            multiOneAdapter.notifyDataSetChanged()
        else multiDiffTimeAdapter.notifyDataSetChanged()
    }

    /**
     * Clears the chosen times and resets every entry id to 0, so later cancel calls skip them as
     * unsaved. Then it pops back to the previous screen.
     */
    private fun returnToTime() {
        multiEntries.forEach { multiEntry ->
            multiEntry.clearTime()
            multiEntry.entries.forEach {
                it.id = 0
            }
        }
        popBackStack()
    }

    /**
     * Fills company, worker, currency, service name and cost into each entry, then returns the flat
     * list under "super" and the company under "beauty_shop" with result code 221 and closes the
     * activity.
     */
    private fun sendEntriesToGarnetix() {
        val bundle = Bundle()
        val list = ArrayList<Entry>()
        for (me in multiEntries) {
            for (e in me.entries) {
                e.company = context.company
                val worker = GarnetixUtils.findWorkerByID(e.workerId, context.workerList)
                e.workerImage = worker?.image
                e.workerName = worker?.username
                // The worker's name is wrapped in a `Master` with id 0; the entry keeps its own
                // `workerId`.
                e.master = Master(0, worker?.username)
                e.currency = context.company?.currency
                e.serviceName = e.services.joinToString { it.name ?: "" }
                // Cost is the discount price when `hasDiscount()` is true, otherwise the price,
                // parsed to a double. For example, price "1500" with discount price "1200" gives
                // 1200.0, and a null or unparsable value gives 0.0.
                e.services.forEach { it.cost = (if (it.hasDiscount()) it.discountPrice else it.price)?.toDoubleOrNull() ?: 0.0 }
                list.add(e)
            }
        }
        sendEvent(list)
        bundle.putParcelableArrayList("super", list)
        bundle.putParcelable("beauty_shop", context.company)
        val intent = Intent()
        intent.putExtras(bundle)
        context.setResult(221, intent)
        context.finish()
    }

    /**
     * Sends up to three analytics events: a count event when there is more than one entry, one for
     * the `FROM_WORKER` mode, and one when entries span several workers. For example, worker ids
     * 5, 5 and 7 give two distinct ids, so the last event reports 2.
     */
    private fun sendEvent(entries: ArrayList<Entry>) {
        if (entries.size > 1)
            AnalyticsHelper.sendEvent("создание", "запись", entries.size.toString())
        if (context.createMode == EntryActivity.FROM_WORKER) {
            AnalyticsHelper.sendEvent("создание", "запись", "через сотрудника")
        }
        val ids = ArrayList<Int>()
        for (m in multiEntries)
            for (e in m.entries)
                if (!ids.contains(e.workerId))
                    ids.add(e.workerId)
        if (ids.size > 1)
            AnalyticsHelper.sendEvent("создание", "запись", "несколько сотрудников: " + ids.size)
    }


    private fun moveRecordApiCall() {
        // The moved appointment is the first entry of the first multi entry. If none exists, id 0
        // is sent.
        val id = multiEntries[0].getEntryAt(0)?.id ?: 0L

        // The activity's move time is converted from AM/PM form before it is put into
        // `MoveAppointmentRequest`.
        val timeAmPm = AmPmUtils.convertFromAmPm(context.moveTime)
        showProgressDialog()
        viewModel.executeQuery(viewModel.repository.apiMoveAppointment(MoveAppointmentRequest(context.moveRecordId, id, context.moveDate, timeAmPm, context.moveWorkerId)),
                { response ->
                    if (response.isError) {
                        viewModel.onError(response.error)
                    }else {
                        hideProgressDialog()
                        val returnIntent = Intent()
                        // On success the activity finishes with `RESULT_OK`, carrying the response
                        // data under "entry" and the company under "beauty_shop".
                        returnIntent.putExtra("entry", response.data)
                        returnIntent.putExtra("beauty_shop", context.company)
                        context.setResult(AppCompatActivity.RESULT_OK, returnIntent)
                        context.finish()
                    }

                },
                {
                    viewModel.onError(it)
                })
    }

    private fun createRecordApiCall() {
        showProgressDialog()
        // The server confirms all multi entries at once. Error code "333", whether it comes in the
        // response or from a thrown error, sends the user back to pick times via `returnToTime`.
        // Other errors are only reported.
        viewModel.executeQuery(viewModel.repository.apiReservationConfirm(ReservationConfirmRequest(multiEntries, context.companyId)),
                {
                    if (it.isError){
                        viewModel.onError(it.error)
                        if (it.error.code == "333") {
                            returnToTime()
                        }
                        return@executeQuery
                    }
                    // A null server message is shown as an empty string before the entries are
                    // returned to the caller.
                    showMessage( it.data.message?:"")
                    sendEntriesToGarnetix()
                },
                {
                    viewModel.onError(it)
                    if (viewModel.getApiError(it).code == "333") {
                        returnToTime()
                    }
                }
        )
    }

    /**
     * After a successful payment, move mode still calls the move API. Create mode skips
     * `createRecordApiCall` and returns the entries directly.
     */
    override fun onSuccessPay() {
        context.setCurrentTitle(getString(R.string.entry_saving))
        when (context.createMode){
            EntryActivity.MOVE_MODE -> {
                moveRecordApiCall()
            }
            else -> {
                showMessage(R.string.entry_prepayment_succes)
                sendEntriesToGarnetix()
            }
        }
    }

    /**
     * A failed payment only shows an alert. The user stays on the payment flow's current screen,
     * with nothing cancelled.
     */
    override fun onFailurePay() {
        context.setCurrentTitle(getString(R.string.entry_saving))
        AlertDialog.Builder(context)
                .setTitle(R.string.attention)
                .setMessage(R.string.entry_prepayment_failed)
                .setPositiveButton(R.string.ok) { dialogInterface: DialogInterface, _: Int -> dialogInterface.dismiss() }
                .create().show()
    }

    /**
     * Implemented by the object from `createDeleteListener` and passed to both adapters for row
     * deletion, comment editing and condition details.
     */
    interface ChangeEntryListener {
        fun onDelete(position: Int)
        fun onCommentClicked(position: Int, multiEntryPosition: Int)
        fun onConditionsClicked(condition: ReservationResponse.Condition)
    }
}
