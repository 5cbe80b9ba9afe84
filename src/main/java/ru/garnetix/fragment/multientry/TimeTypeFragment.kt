/*
 * Switches between two time-selection modes for the entry being created, one time or different
 * times. Each mode has its own child slider fragment, which is built once and swapped into the
 * container. The two tab buttons restyle themselves to mark the active mode. Every switch resets
 * the parent CreateEntryWrapper's state and passes it the new mode.
 */
package ru.garnetix.fragment.multientry

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.activity.EntryActivity
import ru.garnetix.fragment.wrapper.CreateEntryWrapper
import ru.garnetix.migration.common.BlankViewModel
import ru.garnetix.migration.common.core.BaseAppFragment
import ru.garnetix.migration.data.RepositoryImpl

class TimeTypeFragment : BaseAppFragment(), View.OnClickListener {

    /**
     * Holds ONE or DIFFERENT. It outlives view recreation, so a rebuilt view reopens on the last
     * mode unless onViewCreated forces one.
     */
    private var mode: Int = ONE

    /**
     * The child fragments are created once in onCreate and reused on each switch, so every replace
     * puts back the same instance.
     */
    private val fragments = HashMap<Int, Fragment>()

    override fun getContext(): EntryActivity = activity as EntryActivity

    private val blankViewModel: BlankViewModel by lazy {
        ViewModelProvider(this).get(BlankViewModel::class.java)
    }

    override val viewModel: BlankViewModel get() = blankViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fragments.put(ONE, OneTimeSliderFragment())
        fragments.put(DIFFERENT, DiffTimeSliderFragment())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_time_type, container, false)
    }

    /**
     * A tap on the tab that is already active does nothing, which avoids a replace and a wrapper
     * reset.
     */
    override fun onClick(v: View) {
        if (v.id == net.garnetix.promnem.R.id.different_time_button && mode != DIFFERENT) {
            diffClick()
        }

        if (v.id == net.garnetix.promnem.R.id.one_time_button && mode != ONE) {
            oneClick()
        }
    }

    private fun diffClick() {
        mode = DIFFERENT
        setFragment(DIFFERENT)
        setupButtons()
        // The wrapper's state is cleared before it is given the new mode.
        wrapper?.clearState()
        wrapper?.setMode(mode)
    }

    private fun oneClick() {
        mode = ONE
        setFragment(ONE)
        setupButtons()
        wrapper?.clearState()
        wrapper?.setMode(mode)
    }

    private fun setupButtons() {
        if (mode == ONE) {
            requireView().findViewById<View>(R.id.one_time_bottom).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.different_time_bottom).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.one_time).setTextColor(Garnetix.getClr(R.color.colorAccent))
            // The inactive tab's text is white in the dark theme and black otherwise; the active
            // tab uses the accent colour.
            requireView().findViewById<TextView>(R.id.different_time).setTextColor(if (RepositoryImpl.instance.isDarkTheme) Garnetix.getClr(R.color.white) else Garnetix.getClr(R.color.black))
        } else {
            requireView().findViewById<View>(R.id.one_time_bottom).visibility = View.GONE
            requireView().findViewById<View>(R.id.different_time_bottom).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.one_time).setTextColor(if (RepositoryImpl.instance.isDarkTheme) Garnetix.getClr(R.color.white) else Garnetix.getClr(R.color.black))
            requireView().findViewById<TextView>(R.id.different_time).setTextColor(Garnetix.getClr(R.color.colorAccent))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RelativeLayout>(R.id.different_time_button).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.one_time_button).setOnClickListener(this)

        // With exactly one source, only the different-times mode is offered: it is forced, sent to
        // the wrapper and the mode switcher is hidden.
        if (wrapper?.sources?.size == 1) {
            mode = DIFFERENT
            wrapper?.setMode(mode)
            requireView().findViewById<LinearLayout>(R.id.modes_area).visibility = View.GONE
        }

        setupButtons()
        setFragment(mode)
    }

    /**
     * Also updates mode, so callers outside the tab buttons keep it in step. Any code other than
     * ONE or DIFFERENT throws on the lookup.
     */
    fun setFragment(fragmentCode: Int) {
        mode = fragmentCode
        // commitAllowingStateLoss lets the swap happen even after the state has been saved, at the
        // cost that this transaction may be lost if the activity is restored.
        childFragmentManager.beginTransaction().replace(R.id.container, fragments[fragmentCode]!!)
            .commitAllowingStateLoss()
    }

    val wrapper: CreateEntryWrapper?
        get() = parentFragment as CreateEntryWrapper?

    companion object {
        const val ONE = 1
        const val DIFFERENT = 2
    }

}
