/*
 * Handles DeleteRepeatBuyOrderAction by disabling the repeat buy order with the action's id
 * through the vault API, then reloading the full list from the server into the state. Despite the
 * class name, only the delete action is matched.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.VaultApiClient
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.DeleteRepeatBuyOrderAction
import casa.keys.vault.toolbox.withApiToken

class RepeatBuyOrderReducer(
    val vaultApiClient: VaultApiClient
) : VaultAuthCallReducer() {

    override fun reduces(action: Action, reduxState: ReduxState?): Boolean {
        return action is DeleteRepeatBuyOrderAction && super.reduces(action, reduxState)
    }

    override suspend fun reduce(reduxState: ReduxState, action: Action): Pair<ReduxState, Action?> {
        if (action !is DeleteRepeatBuyOrderAction || reduxState !is CasaReduxState)
            throwIllegalStateException(action, reduxState)

        return withApiToken(reduxState) {
            val id = action.id
            // This must finish before the reload below, or the fetched list could still hold the
            // order.
            vaultApiClient.disableRepeatBuyOrders(id)
            // The list is fetched again rather than edited locally, so the state shows whatever
            // the server holds after the disable call.
            reduxState.copy(
                repeatBuyOrders = vaultApiClient.getRepeatBuyOrders().first
            ) to null
        }
    }
}
