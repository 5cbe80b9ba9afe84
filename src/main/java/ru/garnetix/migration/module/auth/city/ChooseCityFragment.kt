/*
 * Loads cities for the country checked in Preferences, once with an empty name when the view is
 * created and again on each IME search action in the name field. Tapping a row sends the change to
 * the server; only after a successful answer is the city stored, reported and the screen closed,
 * so a failed change leaves the repository untouched. Errors from either call go to the shared
 * view model's onError.
 */
package ru.garnetix.migration.module.auth.city

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import ru.garnetix.R
import ru.garnetix.migration.common.BlankViewModel
import ru.garnetix.migration.common.core.BaseAppFragment
import ru.garnetix.migration.entity.City
import ru.garnetix.migration.entity.retrofit.request.SearchCityRequest
import ru.garnetix.preferences.Preferences
import ru.garnetix.view.dashboard.DashboardWidget

/**
 * Finds cities by name and switches to the chosen one (city/change/{id}). The city is stored in the
 * repository and returned as the activity result 11 ("city") and the fragment result "CITY".
 */
class ChooseCityFragment : BaseAppFragment() {

    /**
     * Used for its repository, executeQuery and onError; the screen's logic sits in this fragment.
     */
    override val viewModel by lazy { ViewModelProvider(this)[BlankViewModel::class.java] }

    /**
     * Each row view is treated as a plain TextView showing the city name; a tap calls choose.
     */
    private val adapter = DashboardWidget.RowAdapter<City>(R.layout.list_item_city,
        { view, city -> (view as TextView).text = city.name },
        { choose(it) })

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_choose_city, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.cities).adapter = adapter
        view.findViewById<EditText>(R.id.et_city).setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) search(v.text.toString())
            // Returning false leaves the field's default handling of the action in place.
            false
        }
        // Fills the list for an empty name before anything is typed.
        search("")
    }

    override fun onResume() {
        super.onResume()
        context.setCurrentTitle(R.string.home_choose_city)
    }

    private fun search(name: String) {
        showProgressBar()
        viewModel.executeQuery(viewModel.repository.apiSearchCity(SearchCityRequest(name, Preferences.getInstance().checkedCountryCode)), {
            hideProgressBar()
            // A null data empties the list.
            if (it.isError) viewModel.onError(it.error) else adapter.items = it.data ?: emptyList()
        }, { viewModel.onError(it) })
    }

    private fun choose(city: City) {
        // A blocking dialog, unlike the search's progress bar, keeps a second tap from sending
        // another change.
        showProgressDialog()
        viewModel.executeQuery(viewModel.repository.apiCityChange(city.id), {
            hideProgressDialog()
            if (it.isError) {
                viewModel.onError(it.error)
                return@executeQuery
            }
            // Falls back to the tapped city when the server returns no data.
            val chosen = it.data ?: city
            viewModel.repository.city = chosen
            // A direct call on the activity, made at once, before the fragment result below.
            context.onActivityResult(11, Activity.RESULT_OK, Intent().putExtra("city", chosen))
            // Set on the activity's fragment manager, so listeners registered there receive the
            // city under the key "city".
            context.supportFragmentManager.setFragmentResult("CITY", bundleOf("city" to chosen))
            // Closes this screen only after both results are delivered.
            popBackStack()
        }, { viewModel.onError(it) })
    }

    companion object {
        fun newInstance() = ChooseCityFragment()
    }
}
