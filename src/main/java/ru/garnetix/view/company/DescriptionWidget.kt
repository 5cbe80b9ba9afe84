/*
 * Shows a company's description, held to the layout's line limit, with a detailed button that
 * expands it. setDescription must supply non-null text before onBindView runs. onBindView turns
 * newlines into br tags and renders the result as HTML. After a short delay it checks whether the
 * last visible line was cut off, which decides whether the button shows. Tapping the button hides
 * it and lifts the line limit.
 */
package ru.garnetix.view.company

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ru.garnetix.Garnetix
import ru.garnetix.R

class DescriptionWidget(context: Context) : CompanyWidget<Any>(context) {

    private var description: String? = null
    private var descriptionText: TextView? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?): View? {
        val view = inflater?.inflate(R.layout.view_company_description, container, true)

        descriptionText = view?.findViewById<TextView>(net.garnetix.promnem.R.id.tvDescription)
        view?.findViewById<View>(R.id.detailed_button)?.setOnClickListener {
            containerView?.findViewById<View>(R.id.detailed_button)?.visibility = View.GONE
            descriptionText?.maxLines = Int.MAX_VALUE
        }

        return view
    }

    override fun onBindView() {
        setupCount()
        var text = ""
        // Each newline becomes a br tag so that line breaks survive HTML rendering, so "a\nb"
        // becomes "a<br>b". The converted text is stored back into description.
        description!!.forEach {
            text = if (it == '\n') {
                "$text<br>"
            } else {
                "$text${it}"
            }
        }
        description = text

        descriptionText?.text = Html.fromHtml(text)

        setupEllipsize()
    }

    private fun setupEllipsize() {
        // The 50 ms delay gives the TextView time to lay out. While its layout is still null,
        // nothing changes.
        descriptionText?.postDelayed({
            descriptionText?.layout?.let { layout ->
                var hasBeenEllipsized = false
                // Only the last line is checked, and a positive ellipsis count there means the
                // text was truncated.
                if (layout.lineCount > 0) {
                    val last = layout.lineCount - 1
                    val ellipsisCount = layout.getEllipsisCount(last)
                    hasBeenEllipsized = ellipsisCount > 0
                }

                containerView?.findViewById<View>(R.id.detailed_button)?.visibility = if (hasBeenEllipsized) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
        }, 50)
    }

    override fun tagName(): String {
        return "DescriptionWidget"
    }

    override fun getTitle(): String {
        return Garnetix.getStr(R.string.description)
    }

    override fun initCallbacks() {

    }

    fun setDescription(description: String?) {
        this.description = description
    }

    override val tag: Any?
        get() = tagName()
}
