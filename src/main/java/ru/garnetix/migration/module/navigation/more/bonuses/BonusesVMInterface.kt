/*
 * The bonus list's view model actions: the initial load, opening a card's operations, and starting
 * a booking from a card.
 */
package ru.garnetix.migration.module.navigation.more.bonuses

import ru.garnetix.migration.entity.retrofit.response.UserBonusesResponse

interface BonusesVMInterface {

    fun init()

    fun onBonusesClicked(bonuses: UserBonusesResponse.Bonuses)

    fun onEntryClicked(bonuses: UserBonusesResponse.Bonuses)
}
