/*
 * Declares OperationsView and the view model that loads pages of operations for
 * OperationsFragment. The id, type and currency ISO come from the fragment's arguments. loadPage
 * chooses the bonus or the balance request from the type, calls done with the page size, and then
 * adds the rows to the view.
 */
package ru.garnetix.migration.module.navigation.more.operations

import android.os.Bundle
import ru.garnetix.migration.common.core.BaseView
import ru.garnetix.migration.common.core.BaseViewModel
import ru.garnetix.migration.entity.retrofit.request.OperationsRequest
import ru.garnetix.migration.entity.retrofit.response.OperationResponse

interface OperationsView : BaseView {

    fun addOperations(operations: List<OperationResponse.Operation>)
}

/**
 * The operations of one balance ("balance") or one bonus card ("bonus"), page by page.
 */
class OperationsViewModel : BaseViewModel<OperationsView>() {

    /**
     * Stays 0 when there are no arguments.
     */
    private var id = 0
    private var type = ""
    /**
     * Read by the fragment's adapter to show the currency symbol, and set only from the arguments.
     */
    var iso: String? = null
        private set

    override fun readArguments(arguments: Bundle?) {
        id = arguments?.getInt(OperationsFragment.ARG_ID) ?: 0
        type = arguments?.getString(OperationsFragment.ARG_TYPE) ?: ""
        iso = arguments?.getString(OperationsFragment.ARG_ISO)
    }

    fun loadPage(limit: Int, offset: Int, done: (Int) -> Unit) {
        val request = OperationsRequest(id, limit, offset)
        // Any type other than "bonus", including the empty default when arguments are missing,
        // loads balance operations.
        val single = if (type == TYPE_BONUS) repository.loadBonuses(request) else repository.loadBalance(request)
        // Only the first page shows the full progress bar; later pages load without it.
        if (offset == 0) showProgressBar()
        executeQuery(single, { response ->
            if (response.isError) {
                // offset == 0 tells the error handler whether the first page failed or a later one
                // did.
                onPagingError(response.error, offset == 0)
                return@executeQuery
            }
            hideProgressBar()
            val list = response.data.list ?: emptyList()
            // done gets the row count before the rows are added, so Paging updates its state
            // first. A null list counts as 0 rows.
            done(list.size)
            view.addOperations(list)
        }, { onPagingError(it, offset == 0) })
    }

    companion object {
        const val TYPE_BONUS = "bonus"
    }
}
