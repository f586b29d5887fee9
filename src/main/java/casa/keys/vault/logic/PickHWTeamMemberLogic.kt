/*
 * Defines how a device group and transaction become a list of team members offered for hardware
 * signing, each with a status and optional location type.
 */
package casa.keys.vault.logic

import casa.keys.vault.model.BaseUser
import casa.keys.vault.model.CasaTx

interface PickHWTeamMemberLogic {
    suspend fun displayModels(
        deviceGroupId: String,
        locationsAlreadySigned: CasaTx.Transaction
    ): List<DisplayModel>

    data class DisplayModel(
        val displayName: String,
        val user: BaseUser,
        val status: Status,
        val locationType: String?
    ) {
        enum class Status {
            Available, Unavailable, Requested
        }
    }
}
