package ru.garnetix.migration.module.navigation.more.profile.versions.update

import androidx.lifecycle.MutableLiveData
import ru.garnetix.migration.common.core.BaseViewModel
import ru.garnetix.migration.entity.HistoryVersion

/**
 * The version offered in the update sheet, with the sheet's clicks.
 */
class UpdateVersionViewModel : BaseViewModel<UpdateVersionView>() {

    val providerVersion = MutableLiveData(HistoryVersion())

    fun setUpdateVersion(historyVersion: HistoryVersion) {
        providerVersion.value = historyVersion
    }

    /** The view exists now: it shows the version's texts. */
    override fun init() {
        providerVersion.value?.let { view.setTextToTextView(it) }
    }

    fun onUpdateClicked() {
        providerVersion.value?.let { view.openTab(it) }
    }

    fun onCloseClicked() = view.dismissDialog()

    fun onExpandClicked() = view.expandDescription()

    fun updateShowDescription() {
        val version = providerVersion.value ?: return
        version.expandDescription = !version.expandDescription
        providerVersion.value = version
    }
}
