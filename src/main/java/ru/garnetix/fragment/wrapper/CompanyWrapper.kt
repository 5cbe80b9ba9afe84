package ru.garnetix.fragment.wrapper

import android.os.Bundle
import androidx.fragment.app.Fragment
import ru.garnetix.fragment.CompanyFragmentV2

/**
 * Hosts a company page and everything opened from it (map, album, reviews, services, worker) in its
 * own back stack.
 */
class CompanyWrapper : WrapperFragment() {

    override fun rootFragment(): Fragment =
        CompanyFragmentV2.newInstance(arguments?.getInt("bsID") ?: 0, arguments?.getString("title"))

    companion object {
        @JvmStatic
        fun newInstance(companyId: Int, companyName: String?): CompanyWrapper = CompanyWrapper().apply {
            arguments = Bundle().apply {
                putInt("bsID", companyId)
                putString("title", companyName)
            }
        }
    }
}
