package casa.keys.vault.logic

import casa.keys.vault.model.DeviceGroup

/**
 * Logic for "my team" signing Interface
 * <p>
 * Manages all of the "my team" signing features.
 *
 */
interface TeamSigningLogic {
    data class DisplayModel(val teamName: String,val teamMembers: List<TeamMember>) {
        /**
         * displayName may be null, but email is always set.
         */
        data class TeamMember(val displayName: String?, val email: String, val status: Status, val isCurrentUser: Boolean,val userId: String) {
            enum class Status {
                Active, Inactive, Invited
            }
        }
    }

    suspend fun status(deviceGroupId: String): DisplayModel
    /**
     * May return null, which is distinct from an empty list.
     */
    fun permissionsForUser(userId: String): List<DeviceGroup.Permission>?
}
