/*
 * Builds signer choices for a transaction by finding the device group and primary user in the
 * dispatcher's state, or else in the repository's co-signing wallet groups. It makes one entry per
 * permission that has a location type, takes statuses from the transaction's signatures, appends
 * the primary user and removes duplicate user ids.
 */
package casa.keys.vault.logic

import casa.keys.vault.AppState
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.Repository
import casa.keys.vault.getCoSigningWalletGroups
import casa.keys.vault.model.BaseUser
import casa.keys.vault.model.CasaTx
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.util.deviceGroupForId
import casa.keys.vault.util.appState

class PickHWTeamMemberLogicImpl(val appState: AppState, val repository: Repository) :
    PickHWTeamMemberLogic {

    override suspend fun displayModels(deviceGroupId: String, transaction: CasaTx.Transaction): List<PickHWTeamMemberLogic.DisplayModel> {
        var primaryUser: BaseUser? = null
        var deviceGroup: DeviceGroup? = null
        var foundInState = false
        // When the dispatcher's state holds the group, the primary user is the injected state's
        // current user, not the group's own user.
        Dispatcher.instance?.let {
            it.appState?.deviceGroupForId(deviceGroupId)?.let { dg ->
                deviceGroup = dg
                primaryUser = appState.user
                foundInState = true
            }
        }
        // Fall back to the co-signing wallet groups when the device group is not in the local state
        if (!foundInState) {
            val coSigningWalletGroups =
                repository.getCoSigningWalletGroups()
            // The first wallet group with a matching id is used, and its own user becomes the
            // primary user.
            deviceGroup = coSigningWalletGroups.firstOrNull { it.deviceGroupId == deviceGroupId }?.deviceGroup
            primaryUser = deviceGroup?.user
        }
        val deviceGroupPermissions = deviceGroup?.deviceGroupPermissions
        val myUserId = appState.user?.id
        // A device group missing from both sources leaves the permissions null, so an empty list
        // is returned.
        if (deviceGroupPermissions == null) {
            logger.error("could not get devicegroup for ${deviceGroupId}")
            return emptyList()
        }
        val keyedDgPermissions = deviceGroupPermissions.filter { it.locationType != null }

        // A signature counts only if it has signed data and its key's location type is in HW_KEYS;
        // those location types are kept.
        val signedHWLocations = transaction.signatures?.filter { sig ->
            sig.signedData != null && sig.key?.let { k -> HW_KEYS.contains(k.locationType) } == true
        }?.map {
            it.key?.locationType!!
        } ?: emptyList()

        // Signatures with no signed data but with a signing user are pending requests, kept as
        // user ids.
        val requestedHWLocationUsers = transaction.signatures?.filter { sig ->
            sig.signedData == null && sig.signingUserId != null
        }?.map {
            it.signingUserId!!
        } ?: emptyList()

        val keysNotManagedByMe = keyedDgPermissions.map {
            PickHWTeamMemberLogic.DisplayModel(
                status = when {
                    // Requested wins: a user with a pending request shows as Requested even if
                    // their location is already signed.
                    requestedHWLocationUsers.contains(it.signingUserId) -> PickHWTeamMemberLogic.DisplayModel.Status.Requested
                    signedHWLocations.contains(it.locationType) -> PickHWTeamMemberLogic.DisplayModel.Status.Unavailable
                    else -> PickHWTeamMemberLogic.DisplayModel.Status.Available
                },
                displayName = if (it.signingUserId == myUserId) {
                    "${it.signingUser?.displayName} (You)"
                } else {
                    it.signingUser?.displayName ?: "Unknown"
                },
                user = it.signingUser!!,
                locationType = it.locationType!!
            )
        }.toMutableList()

        primaryUser?.let { user ->
            val assignedLocations = deviceGroupPermissions.filter { it.locationType != null }.map { it.locationType }
            // The primary user can still sign if some hardware location is neither assigned nor already signed
            val hasFreeHWLocation = listOf("b", "d", "c").any { !assignedLocations.contains(it) && !signedHWLocations.contains(it) }

            keysNotManagedByMe.add(
                PickHWTeamMemberLogic.DisplayModel(
                    displayName = "${user.displayName}${if (user.id != appState.user?.id) "" else " (You)"}",
                    user = user,
                    status = if (hasFreeHWLocation) PickHWTeamMemberLogic.DisplayModel.Status.Available else PickHWTeamMemberLogic.DisplayModel.Status.Unavailable,
                    locationType = null
                )
            )
        }
        // distinctBy keeps the first entry per user id, so a primary user who also holds a keyed
        // permission keeps that entry.
        return keysNotManagedByMe.distinctBy { it.user.id }
    }

    companion object : LoggerCompanion(PickHWTeamMemberLogicImpl::class) {
        val HW_KEYS = listOf("b", "c", "d")

        fun create(appState: AppState, repository: Repository) = PickHWTeamMemberLogicImpl(appState, repository)
    }
}
