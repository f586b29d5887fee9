/*
 * Handles AddressRequestedAction by asking the vault API to link a wallet account, passing the
 * account id, the redirect URI and a fixed partner id. The state comes back unchanged, so the only
 * effect is the server call. A failed response is raised as an exception.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.VaultApiClient
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Reducer
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.AddressRequestedAction
import casa.keys.vault.toolbox.withApiToken

class RequestAddressReducer(
    private val vaultApiClient: VaultApiClient
) : Reducer() {

    companion object {
        /**
         * Maps each partner to the string id sent to the API; there is one partner, and reduce
         * always uses it.
         */
        enum class WalletAccountPartner(val id: String) {
            BITWAGE("1")
        }
    }

    override fun reduces(action: Action, reduxState: ReduxState?): Boolean {
        return action is AddressRequestedAction && reduxState is CasaReduxState
    }

    override suspend fun reduce(reduxState: ReduxState, action: Action): Pair<ReduxState, Action?> {
        return withApiToken(reduxState) {
            // Unlike the other reducers, this type check runs only after withApiToken has been
            // entered.
            if (reduxState !is CasaReduxState || action !is AddressRequestedAction)
                throwIllegalStateException(action, reduxState)

            vaultApiClient.postLinkWalletAccount(
                action.walletAccountId,
                action.redirectUri,
                WalletAccountPartner.BITWAGE.id
            ).let {
                // A failed response goes through the same throwIllegalStateException call as a
                // type mismatch.
                if (it.isFail)
                    throwIllegalStateException(action, reduxState)
            }

            // The incoming state is returned unchanged, with no follow-up action.
            reduxState to null
        }
    }
}
