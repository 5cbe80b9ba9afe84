/*
 * Declares one call that loads a company's group services by limit and offset.
 */
package ru.garnetix.fragment.groupService.groupServices

interface GroupServicesVMInterface {
    fun loadServices(companyId: Int, limit: Int, offset: Int, isEmpty: Boolean)
}
