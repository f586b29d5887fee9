/*
 * Creates a device group on the vault server for the action's group key. It appends what the
 * server returns to the state's group list and requests a keyset groups refresh.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.VaultApiClient
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.GenDeviceGroupAction
import casa.keys.vault.redux.impl.action.KeysetGroupsUpdatedAction
import casa.keys.vault.toolbox.withApiToken

class EthShieldReducer(private val vaultApiClient: VaultApiClient) : VaultAuthCallReducer() {
	override fun reduces(action: Action, reduxState: ReduxState?): Boolean {
		return super.reduces(action, reduxState) &&
			action is GenDeviceGroupAction
	}

	override suspend fun reduce(
		reduxState: ReduxState,
		action: Action
	): Pair<ReduxState, Action?> {
		if (reduxState !is CasaReduxState || action !is GenDeviceGroupAction)
			throwIllegalStateException(action, reduxState)
		return withApiToken(reduxState) {
			val newDeviceGroupResponse = vaultApiClient.postCreateDeviceGroup(action.groupKey)
			// Only the first part of the response pair is used.
			val newGroups = newDeviceGroupResponse.first
			// A null list counts as empty, so the result then holds only the new groups. Existing
			// entries stay ahead of the new ones.
			val updatedDeviceGroupList = (reduxState.deviceGroups ?: emptyList()) + newGroups
			reduxState.copy(deviceGroups = updatedDeviceGroupList) to KeysetGroupsUpdatedAction()
		}
	}
}
