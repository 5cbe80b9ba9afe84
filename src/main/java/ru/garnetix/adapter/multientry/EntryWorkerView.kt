/*
 * Shows the workers, the distinct warning texts and the time span of either a multi-entry or a
 * single entry inside one inflated card. Each setData overload matches the entry's worker ids
 * against the given worker list and feeds the matches to the worker icon list. It keeps only
 * warnings whose id equals an entry id, each text once, and passes them to the warning list. The
 * warning card is shown only when a warning is left, and the date label is filled last.
 */
package ru.garnetix.adapter.multientry

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.fragment.multientry.time.WarningAdapter
import ru.garnetix.migration.entity.Entry
import ru.garnetix.migration.entity.MultiEntry
import ru.garnetix.migration.entity.Warning
import ru.garnetix.migration.entity.Worker
import ru.garnetix.util.DateUtil
import ru.garnetix.util.GarnetixUtils

class EntryWorkerView(context: Context, attr: AttributeSet?) : FrameLayout(context, attr) {

    private val adapter = WorkersIconAdapter()
    private val warningAdapter = WarningAdapter()
    private val cvWarning: CardView
    private val date: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.view_entry_info, this, true)

        val workers: RecyclerView = findViewById(R.id.workers)
        val rvWarnings: RecyclerView = findViewById(R.id.rvWarnings)
        cvWarning = findViewById(R.id.cardWarning)

        rvWarnings.adapter = warningAdapter
        workers.layoutManager = LinearLayoutManager(context)
        workers.adapter = adapter
        date = findViewById(net.garnetix.promnem.R.id.date)
    }

    /**
     * Workers follow the order of entry.entries. A sub-entry with no matching worker is skipped,
     * and a worker shared by two sub-entries appears twice.
     */
    fun setData(entry: MultiEntry, workersList: ArrayList<Worker>, warnings: ArrayList<Warning>?) {
        val list: ArrayList<Worker> = ArrayList()
        for (subEntry in entry.entries) {
            workersList.firstOrNull { it.id == subEntry.workerId }?.let {
                list.add(it)
            }
        }

        // Duplicates are removed by warning text, not by id. Example: entry ids 1 and 2 with
        // warnings (1,"A"), (2,"A") and (2,"B") give ["A","B"].
        val warningsFiltered = ArrayList<String>()

        entry.entries.map {
            it.id
        }.forEach { id ->
            warnings?.forEach warning@{ warning ->
                if (id != warning.id || warningsFiltered.contains(warning.warning)) return@warning
                warningsFiltered.add(warning.warning)
            }
        }

        cvWarning.isVisible = warningsFiltered.isNotEmpty()
        warningAdapter.setItems(warningsFiltered)
        adapter.setWorkerList(list)
        // A timeBegin of 0 means no time has been chosen, so the label is blanked.
        date.text = if (entry.timeBegin == 0L)
            ""
        else
            DateUtil.formatDateForEntry(entry.timeBegin, entry.timeEnd, entry.length)
    }

    /**
     * The single-entry variant builds a list that holds at most one worker.
     */
    fun setData(entry: Entry, workersList: ArrayList<Worker>, warnings: ArrayList<Warning>?) {
        val list: ArrayList<Worker> = ArrayList()

        val warningsFiltered = ArrayList<String>()

        warnings?.forEach warning@{ warning ->
            if (entry.id != warning.id || warningsFiltered.contains(warning.warning)) return@warning
            warningsFiltered.add(warning.warning)
        }

        val worker = GarnetixUtils.findWorkerByID(entry.workerId, workersList)

        // When no worker matches, only a toast is shown. The warning card, lists and date keep
        // whatever an earlier call put there.
        if (worker != null) {
            list.add(worker)
            cvWarning.isVisible = warningsFiltered.isNotEmpty()
            adapter.setWorkerList(list)
            warningAdapter.setItems(warningsFiltered)
            date.text = if (entry.millisStart == 0L) "" else DateUtil.formatDateForEntry(entry.millisStart, entry.millisEnd, entry.calculateLength())
        } else {
            Garnetix.showToast(Garnetix.getStr(R.string.error_employee_not_found))
        }
    }
}
