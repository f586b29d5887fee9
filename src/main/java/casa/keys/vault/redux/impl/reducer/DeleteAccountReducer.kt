/*
 * Deletes the user's account on the vault server. On success it removes both stored tokens and
 * emits LogoutAction(true); otherwise it keeps the state and emits nothing.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.SafeStore
import casa.keys.vault.VaultApiClient
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Reducer
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.DeleteAccountAction
import casa.keys.vault.redux.impl.action.LogoutAction
import casa.keys.vault.toolbox.withApiToken

class DeleteAccountReducer(
	private val vaultApiClient: VaultApiClient,
	private val safeStore: SafeStore
) : Reducer() {

	override fun reduces(
		action: Action,
		reduxState: ReduxState?
	): Boolean {
		return action is DeleteAccountAction && reduxState is CasaReduxState
	}

	override suspend fun reduce(
		reduxState: ReduxState,
		action: Action
	): Pair<ReduxState, Action?> {
		if (action !is DeleteAccountAction || reduxState !is CasaReduxState)
			throwIllegalStateException(action, reduxState)
		return withApiToken(reduxState) {
				val response = vaultApiClient.deleteAccount()
				// On a failed response the tokens stay in safeStore and no logout follows.
				if (response.isSuccess) {
					safeStore.remove("auth_token")
					safeStore.remove("refresh_token")
					// The labelled return exits only the withApiToken lambda, making this pair its
					// result.
					return@withApiToken reduxState to LogoutAction(true)
				}
				reduxState to null
			}
	}

}
