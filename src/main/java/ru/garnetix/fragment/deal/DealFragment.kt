/*
 * Loads a deal by the "id" argument, draws it and lets the user start booking with it. The loaded
 * deal is kept in a field, so a re-created view is drawn from it without another request. Booking
 * needs that deal and a passing auth check.
 */
package ru.garnetix.fragment.deal

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.activity.EntryActivity
import ru.garnetix.migration.common.BlankViewModel
import ru.garnetix.migration.common.ErrorView
import ru.garnetix.migration.common.core.BaseAppFragment
import ru.garnetix.migration.entity.Deal
import ru.garnetix.util.GarnetixUtils

/**
 * One deal (shares/view/{id}); booking with it opens EntryActivity for the deal's services.
 */
class DealFragment : BaseAppFragment(), ErrorView.ErrorListener {

    override val viewModel by lazy { ViewModelProvider(this)[BlankViewModel::class.java] }

    private var deal: Deal? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_deal, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.book_button).setOnClickListener { book() }
        deal?.let { show(it) } ?: load()
    }

    override fun onResume() {
        super.onResume()
        context.setCurrentTitle(R.string.home_deal)
    }

    private fun load() {
        showProgressBar()
        // requireArguments throws if the fragment was made without newInstance's bundle.
        viewModel.executeQuery(viewModel.repository.apiLoadDeal(requireArguments().getInt("id")), {
            hideProgressBar()
            if (it.isError) viewModel.onGlobalError(it.error)
            else {
                hideErrorView()
                deal = it.data
                it.data?.let { d -> show(d) }
            }
        }, { viewModel.onGlobalError(it) })
    }

    private fun show(deal: Deal) {
        // Returns when the answer arrives after the view is gone.
        val view = view ?: return
        view.findViewById<View>(R.id.content).visibility = View.VISIBLE
        Glide.with(view).load(deal.icon).into(view.findViewById<ImageView>(R.id.icon))
        view.findViewById<TextView>(R.id.discount_value).apply {
            text = deal.getDiscountValue()
            // The badge tint comes from the deal's colour resource.
            backgroundTintList = resources.getColorStateList(deal.getColorRes(), null)
        }
        view.findViewById<TextView>(R.id.discount_name).text = deal.name
        // The date is put into the discount_date string and the result is parsed as HTML, so
        // markup in that string is rendered.
        view.findViewById<TextView>(R.id.date).text = Html.fromHtml(Garnetix.getStr(R.string.discount_date, deal.endDate), Html.FROM_HTML_MODE_LEGACY)
        view.findViewById<TextView>(R.id.description).text = deal.description
        view.findViewById<TextView>(R.id.company_name).text = deal.companyName
        // The address is also parsed as HTML.
        view.findViewById<TextView>(R.id.company_address).text = Html.fromHtml(deal.address, Html.FROM_HTML_MODE_LEGACY)
    }

    private fun book() {
        val deal = deal ?: return
        if (!GarnetixUtils.checkAuth(childFragmentManager)) return
        // Started through context with request code 2002, not through this fragment, so this
        // fragment has no onActivityResult for it.
        context.startActivityForResult(
            EntryActivity.getDiscountIntent(context, deal, 0, EntryActivity.FROM_SERVICE, arrayListOf()), 2002)
    }

    override fun onReloadView() = load()

    companion object {
        // The id is stored in arguments, where load() reads it.
        fun newInstance(id: Int) = DealFragment().apply { arguments = Bundle().apply { putInt("id", id) } }
    }
}
