/*
 * Declares setting up the screen for one service of one company.
 */
package ru.garnetix.fragment.groupService.groupServiceItem

interface GroupServiceVMInterface {
    fun init(companyId: Int, serviceId: Int)
}
