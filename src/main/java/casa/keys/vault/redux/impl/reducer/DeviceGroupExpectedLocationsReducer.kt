/*
 * Sends a device group's new expected location type to the vault server, then asks for keyset
 * groups to be refreshed, leaving the local state untouched.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.VaultApiClient
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.KeysetGroupsUpdatedAction
import casa.keys.vault.redux.impl.action.UpdateExpectedLocationsTypeAction
import casa.keys.vault.toolbox.withApiToken

class DeviceGroupExpectedLocationsReducer(val vaultApiClient: VaultApiClient) :
	VaultAuthCallReducer() {

	override fun reduces(
		action: Action,
		reduxState: ReduxState?
	): Boolean {
		return action is UpdateExpectedLocationsTypeAction && super.reduces(action, reduxState)
	}

	override suspend fun reduce(
		reduxState: ReduxState,
		action: Action
	): Pair<ReduxState, Action?> {
		if (action !is UpdateExpectedLocationsTypeAction || reduxState !is CasaReduxState)
			throwIllegalStateException(action, reduxState)
		return withApiToken(reduxState) {
			// The response is ignored, and local groups change only through the
			// KeysetGroupsUpdatedAction follow-up. If this call throws, that follow-up is never
			// produced.
			vaultApiClient.changeDeviceGroupExpectedLocationTypes(
				action.deviceGroupId,
				action.keySetupType
			)
			reduxState to KeysetGroupsUpdatedAction()
		}
	}
}
