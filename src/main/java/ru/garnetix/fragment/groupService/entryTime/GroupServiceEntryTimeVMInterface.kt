/*
 * Declares loading the sessions of one service of one company.
 */
package ru.garnetix.fragment.groupService.entryTime

interface GroupServiceEntryTimeVMInterface {
    fun loadSessions(companyId: Int, serviceId: Int)
}
