/*
 * The discount list's view model actions: the initial load, and a click identified by list
 * position.
 */
package ru.garnetix.migration.module.navigation.more.discounts

interface DiscountsVMInterface {

    fun init()

    fun onDiscountClicked(position: Int)
}
