/*
 * Turns three force-ingest actions on a CasaReduxState into API calls made under an API token.
 * Wallet-account actions run forceIngestWalletAccountCoroutine inside a supervisor scope, while
 * single and multiple device-group actions share ForceIngestReduceBlock, which is handed this
 * reducer. Callers are expected to check reduces before reduce, because reduce throws for any
 * other state and action pairing. The loader classes in this package reach the internal
 * vaultApiClient through this reducer.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.LoggerCompanion
import casa.keys.vault.VaultApiClient
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Reducer
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.ForceIngestDeviceGroupAction
import casa.keys.vault.redux.impl.action.ForceIngestDeviceGroupsAction
import casa.keys.vault.redux.impl.action.ForceIngestWalletAccountAction
import casa.keys.vault.toolbox.withApiToken
import kotlinx.coroutines.supervisorScope

/** [reduces] [ForceIngestWalletAccountAction], [ForceIngestDeviceGroupAction] and [ForceIngestDeviceGroupsAction] on a [CasaReduxState]. */
class ForceIngestReducer(
    internal val vaultApiClient: VaultApiClient
) : VaultAuthCallReducer() {
    companion object : LoggerCompanion(ForceIngestReducer::class)

    /**
     * Also requires the base check to pass, so a state the parent rejects is refused even for a
     * matching action.
     */
    override fun reduces(action: Action, reduxState: ReduxState?): Boolean =
        super.reduces(action, reduxState)
            && (action is ForceIngestWalletAccountAction
                || action is ForceIngestDeviceGroupAction
                || action is ForceIngestDeviceGroupsAction)
            && reduxState is CasaReduxState

    @Suppress("EXPERIMENTAL_API_USAGE")
    override suspend fun reduce(reduxState: ReduxState, action: Action): Pair<ReduxState, Action?> =
        when {
            reduxState is CasaReduxState && action is ForceIngestWalletAccountAction ->
                forceIngestWalletAccount(reduxState, action)
            reduxState is CasaReduxState
                && (action is ForceIngestDeviceGroupAction
                || action is ForceIngestDeviceGroupsAction) ->
                withApiToken(reduxState) { ForceIngestReduceBlock(reduxState, action, this@ForceIngestReducer)() }
            else ->
                Reducer.throwIllegalStateException(action, reduxState)
        }

    @Suppress("EXPERIMENTAL_API_USAGE")
    private suspend fun forceIngestWalletAccount(
        reduxState: CasaReduxState,
        action: ForceIngestWalletAccountAction
    ): Pair<ReduxState, Action?> {
        return withApiToken(reduxState) {
            // A child coroutine started here that fails does not cancel its siblings or this
            // scope.
            supervisorScope {
                forceIngestWalletAccountCoroutine(this@ForceIngestReducer, action, reduxState)
            }
        }
    }
}
