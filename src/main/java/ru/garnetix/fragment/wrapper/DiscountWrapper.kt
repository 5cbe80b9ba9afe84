package ru.garnetix.fragment.wrapper

import android.os.Bundle
import androidx.fragment.app.Fragment
import ru.garnetix.fragment.deal.DealsFragment

/**
 * The deals list with its own back stack: of the city, or of one company.
 */
class DiscountWrapper : WrapperFragment() {

    override fun rootFragment(): Fragment = DealsFragment.newInstance(requireArguments().getInt("company"))

    companion object {
        fun newInstance(companyId: Int = 0) = DiscountWrapper().apply { arguments = Bundle().apply { putInt("company", companyId) } }
    }
}
