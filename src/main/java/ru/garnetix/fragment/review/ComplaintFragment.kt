/*
 * A bottom dialog with one text field that sends a complaint through the view model, then shows a
 * toast and closes. Errors go to the view model and leave the dialog open. The class is open so a
 * subclass can give the same form other arguments.
 */
package ru.garnetix.fragment.review

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.migration.common.BlankViewModel
import ru.garnetix.migration.common.core.BaseBottomDialog
import ru.garnetix.migration.entity.Company

/**
 * Sends a complaint about a company ("bsID"), or about one of its reviews when "review_id" is set.
 */
open class ComplaintFragment : BaseBottomDialog() {

    override val viewModel: BlankViewModel by lazy { ViewModelProvider(this)[BlankViewModel::class.java] }

    override val title: String
        get() = Garnetix.getStr(R.string.complaint)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_complaint, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.send_button).setOnClickListener {
            val text = view.findViewById<EditText>(R.id.complaint_text).text.toString()
            // Without review_id in the arguments, the review id sent is 0, as it is for a
            // complaint about the company itself.
            viewModel.executeQuery(
                viewModel.repository.apiComplaint(arguments?.getInt("bsID") ?: 0, arguments?.getInt("review_id") ?: 0, text),
                success = {
                    if (it.isError) {
                        viewModel.onError(it.error)
                        // Returns before the toast, so the dialog stays open.
                        return@executeQuery
                    }
                    Garnetix.showToast(R.string.complaint_sent)
                    closeDialog()
                },
                error = { viewModel.onError(it) }
            )
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(company: Company): ComplaintFragment = ComplaintFragment().apply {
            // Only bsID is set here; review_id stays absent.
            arguments = Bundle().apply { putInt("bsID", company.id) }
        }
    }
}
