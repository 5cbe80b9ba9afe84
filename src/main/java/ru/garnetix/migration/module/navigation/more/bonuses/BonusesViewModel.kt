/*
 * Loads the user's bonus entries when init is called and tells the view whether to show the list
 * or an empty state. It also turns the two kinds of row taps into view actions. On success, init
 * hides the progress bar it showed before choosing between the empty view and updateView.
 */
package ru.garnetix.migration.module.navigation.more.bonuses

import ru.garnetix.migration.common.core.BaseViewModel
import ru.garnetix.migration.entity.Image
import ru.garnetix.migration.entity.company.CompanyInfo
import ru.garnetix.migration.entity.retrofit.response.UserBonusesResponse

class BonusesViewModel : BaseViewModel<BonusesView>(), BonusesVMInterface {

    private var mBonuses: List<UserBonusesResponse.Bonuses>? = null

    override fun init() {
        getView().showProgressBar()
        executeQuery(
            getRepository().loadUserBonuses(),
            {
                if (it.isError) {
                    onGlobalError(it.error)
                } else {
                    getView().hideProgressBar()
                    val bonuses = it.data.bonuses
                    mBonuses = bonuses
                    if (bonuses.isNullOrEmpty()) {
                        getView().showEmptyView()
                    } else {
                        getView().hideEmptyView()
                        // The fallback only satisfies the nullable type of mBonuses; on this
                        // branch the field was just set to a non-empty list.
                        getView().updateView(mBonuses ?: arrayListOf())
                    }
                }
            },
            { onGlobalError(it) }
        )
    }

    override fun onBonusesClicked(bonuses: UserBonusesResponse.Bonuses) {
        getView().openOperationsFragment(bonuses)
    }

    override fun onEntryClicked(bonuses: UserBonusesResponse.Bonuses) {
        val companyInfo = CompanyInfo()
        // Builds a minimal company record from the bonus entry: its id parsed to an integer, its
        // name, and its image set as the big image.
        companyInfo.id = Integer.valueOf(bonuses.id)
        companyInfo.name = bonuses.name
        val image = Image()
        image.setBig(bonuses.image)
        companyInfo.images = image

        getView().showEntryDialog(companyInfo)
    }
}
