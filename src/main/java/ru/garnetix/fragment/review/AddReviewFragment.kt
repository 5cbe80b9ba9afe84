/*
 * A bottom dialog that posts a review for the company id in the bsID argument. The send button
 * reads the rating and the text and sends them through the view model. On success it hands the
 * response data to the activity's onActivityResult and closes. On any error it reports through the
 * view model and stays open.
 */
package ru.garnetix.fragment.review

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RatingBar
import androidx.lifecycle.ViewModelProvider
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.migration.common.BlankViewModel
import ru.garnetix.migration.common.core.BaseBottomDialog

/**
 * Writes a review with a rating. The posted review goes to the activity as result 88 ("review"),
 * which the company page and the reviews list take in.
 */
class AddReviewFragment : BaseBottomDialog() {

    override val viewModel: BlankViewModel by lazy { ViewModelProvider(this)[BlankViewModel::class.java] }

    override val title: String
        get() = Garnetix.getStr(R.string.add_review)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_add_review, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.send_button).setOnClickListener {
            // The float rating is cut down to a whole number, so 4.5 stars sends 4.
            val rating = view.findViewById<RatingBar>(R.id.rating_bar).rating.toInt()
            val text = view.findViewById<EditText>(R.id.review_text).text.toString()
            // A missing bsID argument sends company id 0, and each tap sends a new request.
            viewModel.executeQuery(
                viewModel.repository.apiAddReview(arguments?.getInt("bsID") ?: 0, rating, text),
                success = {
                    if (it.isError) {
                        // Returns before the result is passed on, so the dialog stays open for
                        // another try.
                        viewModel.onError(it.error)
                        return@executeQuery
                    }
                    context.onActivityResult(ADD_REVIEW, Activity.RESULT_OK, Intent().putExtra("review", it.data))
                    closeDialog()
                },
                error = { viewModel.onError(it) }
            )
        }
    }

    companion object {
        const val ADD_REVIEW = 88

        @JvmStatic
        fun newInstance(companyId: Int): AddReviewFragment = AddReviewFragment().apply {
            // The company id goes under bsID, the key the send button reads.
            arguments = Bundle().apply { putInt("bsID", companyId) }
        }
    }
}
