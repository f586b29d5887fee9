/*
 * Builds the team view for one device group fetched from the repository and keeps that group so
 * later permission lookups need no fetch. status must run first, since until then
 * permissionsForUser returns null.
 */
package casa.keys.vault.logic

import casa.keys.vault.AppState
import casa.keys.vault.Repository
import casa.keys.vault.getDeviceGroups
import casa.keys.vault.model.DeviceGroup

class TeamSigningLogicImpl(private val repository: Repository, private val appState: AppState): TeamSigningLogic {
    var dg: DeviceGroup? = null

    override suspend fun status(deviceGroupId: String): TeamSigningLogic.DisplayModel {
        // Throws rather than returning an empty model when no group matches the id.
        val g = repository.getDeviceGroups().firstOrNull {
            it.id == deviceGroupId
        } ?: throw IllegalStateException("could not get device group for $deviceGroupId")

        // Cached for permissionsForUser; each status call replaces it.
        dg = g

        val currentUserId = appState.user?.id

        // Keeps only the first permission per signing user, so that entry alone sets the member's
        // status; a null permission list yields no members.
        val teamMembers = g.deviceGroupPermissions?.distinctBy {
            it.signingUserId
        }?.map { perm ->
            val status = when {
                // Accepted with a location counts as Active, accepted without one as Inactive, and
                // any other status as Invited.
                perm.locationType != null && perm.statusType == DeviceGroup.Permission.Status.Accepted -> TeamSigningLogic.DisplayModel.TeamMember.Status.Active
                perm.locationType == null && perm.statusType == DeviceGroup.Permission.Status.Accepted -> TeamSigningLogic.DisplayModel.TeamMember.Status.Inactive
                else -> TeamSigningLogic.DisplayModel.TeamMember.Status.Invited
            }

            TeamSigningLogic.DisplayModel.TeamMember(
                    displayName = perm.signingUser?.displayName,
                    email = perm.signingUser?.email ?: "<no email>",
                    status = status,
                    isCurrentUser = currentUserId == perm.signingUserId,
                    userId = perm.signingUserId
            )
        }.orEmpty()

        return TeamSigningLogic.DisplayModel(
                teamName = g.displayLabel ?: g.label,
                teamMembers = teamMembers
        )
    }

    override fun permissionsForUser(userId: String) = dg?.deviceGroupPermissions?.filter {
        it.signingUserId == userId
    }
}
