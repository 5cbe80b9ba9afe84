/*
 * Shows the screen for creating a booking and hands its data to a CreateEntryWrapper fragment. The
 * companion builders pack extras that onCreate reads back into fields. If the passed company lacks
 * titles, execute fetches the company before start runs, and start fetches the company's workers
 * while the list is still empty, sorting them by category. The fragment is placed only after both
 * are loaded, and createEntryBundle copies the fields into its arguments. Every failed or error
 * response ends in showLoadError, and back presses go through isConstructorActive to choose
 * between the exit dialog and normal back handling.
 */
package ru.garnetix.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList

import kotlin.comparisons.compareValues
import kotlin.jvm.JvmStatic

import ru.garnetix.R
import ru.garnetix.dialog.entry.EntryAttentionDialog
import ru.garnetix.fragment.wrapper.CreateEntryWrapper
import ru.garnetix.migration.common.ErrorView
import ru.garnetix.migration.common.core.BaseActivity
import ru.garnetix.migration.common.getParcelable
import ru.garnetix.migration.common.getParcelableArrayList
import ru.garnetix.migration.data.RepositoryImpl
import ru.garnetix.migration.entity.Company
import ru.garnetix.migration.entity.Deal
import ru.garnetix.migration.entity.Service
import ru.garnetix.migration.entity.Worker

class EntryActivity : BaseActivity() {

    private var entryID: Long = 0
    var moveRecordId: Long = 0
    var company: Company? = null
    var moveTime: String? = null
    var moveDate: String? = null
    var discountID = 0
    var moveWorkerId = 0
    var createMode = 0
    private var workerID = 0
    private var services: ArrayList<Service>? = null
    override val layoutId: Int
        get() = R.layout.activity_screen

    private var mainView: View? = null

    companion object {

        const val RETRY_MODE = 12
        const val MOVE_MODE = 32
        const val FROM_SERVICE = 33
        const val FROM_WORKER = 22

        @JvmStatic
        fun getIntent(context: BaseActivity, company: Company?): Intent {
            val intent = Intent(context, EntryActivity::class.java)
            intent.putExtra("toolbar_color", context.toolbarColor)
            intent.putExtra("beauty_shop", company)
            intent.putExtra("master_id", company?.workerID)
            return intent
        }

        @JvmStatic
        fun getIntent(context: BaseActivity, company: Company?, type: Int): Intent {
            val intent = Intent(context, EntryActivity::class.java)
            intent.putExtra("toolbar_color", context.toolbarColor)
            intent.putExtra("beauty_shop", company)
            intent.putExtra("create_mode", type)
            return intent
        }

        @JvmStatic
        fun getDiscountIntent(context: BaseActivity, discount: Deal, workerId: Int, type: Int, services: ArrayList<Service>): Intent {
            val intent = Intent(context, EntryActivity::class.java)
            intent.putExtra("discount_id", discount.id)
            intent.putExtra("beauty_shop", discount.company)
            // master_id is first taken from the deal's company only when that company is a worker,
            // then overwritten by a nonzero workerId. For example, isWorker true with workerID 7
            // and workerId 5 gives 5, while workerId 0 keeps 7.
            if (discount.company?.isWorker == true) intent.putExtra("master_id", discount.company?.workerID)
            intent.putExtra("create_mode", type)

            if (workerId != 0) intent.putExtra("master_id", workerId)
            intent.putParcelableArrayListExtra("services", services)
            return intent
        }
    }

    override fun onBackPressed() {
        // At the constructor's top level, back opens the confirmation dialog instead of leaving.
        // Otherwise the default handling runs, including when the wrapper has child entries on its
        // back stack.
        if (isConstructorActive) {
            showExitAddDialog()
        } else {
            super.onBackPressed()
        }
    }

    private fun showExitAddDialog() {
        val dialog = EntryAttentionDialog()
        dialog.show(supportFragmentManager, "EntryAttentionDialog")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        discountID = intent.getIntExtra("discount_id", 0)

        mainView = findViewById(R.id.root_view)
        createMode = intent.getIntExtra("create_mode", 0)
        entryID = intent.getLongExtra("entry_id", 0L)
        company = intent.getParcelable("beauty_shop", Company::class.java)
        workerID = intent.getIntExtra("master_id", 0)
        services = intent.getParcelableArrayList("services", Service::class.java)
        // The progress bar stays up until a load settles: start's fragment branch, executeQuery's
        // success path and showLoadError each hide it.
        showProgressBar()

        // A company that already carries titles is used as is; otherwise it is fetched by id
        // first.
        if (company?.titles != null) {
            start()
        } else {
            execute()
        }
    }

    private fun start() {
        // Workers are fetched only while the list is empty; a non-empty list goes straight to the
        // fragment.
        if ((workerList.isEmpty())) {
            executeQuery()
        } else {
            hideProgressBar()
            replaceFragmentWithoutStack(CreateEntryWrapper.newInstance(createEntryBundle()))
        }
    }

    private fun executeQuery() {
        compositeDisposable.add(RepositoryImpl.getInstance()
                .apiLoadWorkers(companyId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Error responses show the error view in place of the booking.
                    if (it.isError) return@subscribe showLoadError(it.error?.message)
                    hideProgressBar()
                    // compareValues orders by category ascending and puts a null category before
                    // any other, so categories 3, 1, 2 come out as 1, 2, 3.
                    workerList = ArrayList(it.data
                            .sortedWith(Comparator { o1, o2 -> compareValues(o1.category, o2.category) }))

                    // A successful but empty worker list shows the error view with a hint text and
                    // places no fragment.
                    if (workerList.isEmpty()) {
                        val errorView: ErrorView? = mainView?.findViewById(R.id.view_error)
                        errorView?.visibility = View.VISIBLE
                        val textView: TextView? = mainView?.findViewById(R.id.tv_message)
                        textView?.setText(R.string.hint_all_workers_is_not_available)
                    } else {
                        replaceFragmentWithoutStack(CreateEntryWrapper.newInstance(createEntryBundle()))
                    }
                }) { showLoadError(null) })
    }

    /** A failed load: the progress bar gives way to the error view with [message] (a default one when null). */
    private fun showLoadError(message: String?) {
        hideProgressBar()
        mainView?.findViewById<ErrorView>(R.id.view_error)?.show(message)
    }

    private fun execute() {
        compositeDisposable.add(RepositoryImpl.getInstance()
                .apiLoadCompany(company?.id ?: 0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (it.isError) return@subscribe showLoadError(it.error?.message)
                    // The fetched company replaces the passed one before start runs, so the worker
                    // query uses its id.
                    this.company = it.data
                    start()
                }) { showLoadError(null) })
    }

    private val isConstructorActive: Boolean
        get() {
            val fragment = findFragmentByTag("CreateEntryWrapper")
            // True only when the wrapper fragment exists, is visible and has no child back-stack
            // entries.
            return fragment != null && fragment.childFragmentManager.backStackEntryCount <= 0 && fragment.isVisible
        }

    private fun createEntryBundle(): Bundle {
        val bundle = Bundle()

        bundle.putParcelable("beauty_shop", company)
        bundle.putLong("entry_id", entryID)
        bundle.putInt("master_id", workerID)
        bundle.putParcelableArrayList("services", services)
        // The worker list is the sorted one from executeQuery, or whatever was already set when
        // start ran.
        bundle.putParcelableArrayList("worker_list", workerList)

        return bundle
    }

    var workerList: ArrayList<Worker> = arrayListOf()

    fun getWorkerById(workerId: Int): Worker? {
        // Linear scan where the first worker with a matching id wins; null when none matches.
        return workerList.firstOrNull { it.id == workerId }
    }

    val companyId: Int
        get() {
            // Falls back to 0 when no company is set.
            return company?.id ?: 0
        }
}
