/*
 * The balance list's view model actions: the initial load, and a click identified by list
 * position.
 */
package ru.garnetix.migration.module.navigation.more.balance

interface BalanceVMInterface {

    fun init()

    fun onBalanceClicked(position: Int)
}
