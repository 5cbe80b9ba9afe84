/*
 * Shows a bottom dialog listing the companies of a map cluster and turns each row action into
 * navigation. onCreate hands the arguments from newInstance to the view model and builds paging
 * that asks for pages of 20. onViewCreated then attaches the adapter and paging to rvList, so
 * onCreate must run first. Rows reach the adapter through the cluster_companies binding adapter,
 * and the ClusterView callbacks open a company card, a chat, a booking screen or an external map.
 */
package ru.garnetix.migration.module.navigation.catalog.map.cluster

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.BindingAdapter
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.dialog_cluster.*
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.activity.EntryActivity
import ru.garnetix.databinding.DialogClusterBinding
import ru.garnetix.fragment.CreateAppointmentDialog
import ru.garnetix.fragment.wrapper.ChatWrapper
import ru.garnetix.migration.common.Paging
import ru.garnetix.migration.common.core.BaseBottomDialog
import ru.garnetix.migration.entity.Company
import ru.garnetix.migration.entity.company.CompanyInfo
import ru.garnetix.migration.module.navigation.catalog.map.container.CompanyBottomDialog
import ru.garnetix.util.CreateDialogUtil
import ru.garnetix.util.GarnetixUtils

class ClusterDialog : BaseBottomDialog(), ClusterView {

    override val viewModel: ClusterViewModel by lazy { ViewModelProvider(this).get(ClusterViewModel::class.java) }
    override var isToolbar: Boolean = true
    override val title: String get() = ""

    /**
     * Created on first use with the view model as its click callback, so row taps go straight to
     * the view model.
     */
    val adapter: CompaniesAdapter by lazy { CompaniesAdapter(viewModel) }
    lateinit var binding: DialogClusterBinding
    lateinit var paging: Paging

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_cluster, container, false)
        binding = DataBindingUtil.bind(view)!!

        binding.lifecycleOwner = this
        binding.viewModel = viewModel
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setDisableScrollView(true)
        viewModel.readArgs(arguments)
        // Each load-more request passes limit and offset to the view model; updatePaging feeds the
        // loaded count back so the paging state can advance.
        paging = object : Paging() {
            override fun onLoadMore(limit: Int, offset: Int) {
                viewModel.loadCompanies(limit, offset)
            }
        }
        paging.setLimit(20)
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)

        rvList.adapter = adapter
        paging.bindRecyclerView(rvList)

        // Computed once from the provider list size at this moment, for example 12 places for 12
        // entries, or "0" while the list is unset; nothing in this class refreshes it later.
        toolbar?.title = Garnetix.getStr(
            R.string.places, viewModel.providerFullList.value?.size?.toString() ?: "0"
        )
    }

    /**
     * The code is ignored; every close goes through the same plain close.
     */
    override fun closeDialog(code: Int) {
        closeDialog()
    }

    override fun showCompany(company: CompanyInfo) {
        CompanyBottomDialog.newInstance(company).show(parentFragmentManager)
    }

    override fun updatePaging(count: Int) {
        paging.updateState(count)
    }

    override fun showChat(company: Company) {
        if(!GarnetixUtils.checkAuth(childFragmentManager))
            return
        CreateDialogUtil(company).apply {
            createDialog(viewModel)
            // Once the chat dialog reports a bundle, the fragment two levels up swaps in a chat
            // screen built from it.
            setDialogListener { bundle ->
                parent?.parent?.replaceFragment(ChatWrapper.newInstance(bundle))
            }
        }
    }

    override fun showBookingDialog(company: Company) {
        if(!GarnetixUtils.checkAuth(childFragmentManager))
            return
        // Workers open EntryActivity for a result, others get an appointment dialog seeded with
        // only the company id and name.
        if (company.isWorker) {
            context.startActivityForResult(
                EntryActivity.getIntent(context, company),
                2002
            )
        } else {
            CreateAppointmentDialog.newInstance(
                CompanyInfo().apply {
                    id = company.id
                    name = company.companyName
                }
            ).show(childFragmentManager)
        }
    }

    override fun route(company: Company) {
        // A geo URI with 0,0 and a q of latitude,longitude plus a name in parentheses asks a map
        // app for a labelled pin, for example q=55.7,37.6 (Cafe); the name is URI-encoded so
        // spaces and symbols do not break the query.
        val intent = Intent(
            Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + company.latLng.latitude + "," + company.latLng.longitude + " (" + Uri.encode(company.name) + ")")
        )
        try {
            startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            // When no app handles the intent, the exception text is shown, or an empty message if
            // it has none.
            showMessage(ex.message ?: "")
        }
    }

    companion object {

        fun newInstance(loadedCompanies: ArrayList<Company>?, allCompanies: ArrayList<Int>): ClusterDialog {
            val bundle = Bundle()
            val dialog = ClusterDialog()

            // A null loaded list is stored as null under "loading"; the integer list goes under
            // "companies".
            bundle.putParcelableArrayList("loading", loadedCompanies)
            bundle.putIntegerArrayList("companies", allCompanies)

            dialog.arguments = bundle

            return dialog
        }

        /**
         * Called by data binding for the cluster_companies attribute; a null list becomes an empty
         * one, and nothing happens when the view or its adapter is null.
         */
        @JvmStatic
        @BindingAdapter("cluster_companies")
        fun bindCompanies(recyclerView: RecyclerView?, loadedCompanies: ArrayList<Company>?) {
            (recyclerView?.adapter as CompaniesAdapter?)?.items = loadedCompanies ?: arrayListOf()
        }
    }
}
