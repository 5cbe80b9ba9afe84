package ru.garnetix.fragment.wrapper

import android.os.Bundle
import androidx.fragment.app.Fragment
import ru.garnetix.fragment.worker.WorkerFragment
import ru.garnetix.migration.entity.Company

/**
 * Hosts a worker's page (the worker, their services, booking with them) in its own back stack.
 */
class WorkerWrapper : WrapperFragment() {

    override fun rootFragment(): Fragment = WorkerFragment.newInstance(arguments)

    companion object {
        @JvmStatic
        fun newInstance(company: Company?, workerId: Int): WorkerWrapper = WorkerWrapper().apply {
            arguments = Bundle().apply {
                putParcelable("beauty_shop", company)
                putInt("master_id", workerId)
            }
        }
    }
}
