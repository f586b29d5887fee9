/*
 * Applies two kinds of updates to an existing CasaReduxState. A ReduxStateUpdatedAction carries
 * the background full load: it is merged into the current state, marks the cached state as loaded,
 * and is used to start account and transaction fetches for the wallet groups. An
 * UpdateApplicationStatusAction fetches the server's application status and copies its buy and fee
 * fields into the state.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.VaultApiClient
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.Reducer
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.hasLoadedCachedState
import casa.keys.vault.redux.impl.action.ReduxStateUpdatedAction
import casa.keys.vault.redux.impl.action.UpdateApplicationStatusAction
import casa.keys.vault.safeLet
import casa.keys.vault.util.dispatchAllWalletAccountAndTransactionActionsForAllWalletGroups
import casa.keys.vault.util.mergeFullLoadReduxState

import kotlinx.coroutines.supervisorScope

class AppStatusReducer(
    val vaultApiClient: VaultApiClient,
) : Reducer() {
    override fun reduces(action: Action, reduxState: ReduxState?): Boolean {
        return ((action is UpdateApplicationStatusAction) || (action is ReduxStateUpdatedAction)) && reduxState is CasaReduxState
    }

    override suspend fun reduce(reduxState: ReduxState, action: Action): Pair<ReduxState?, Action?> {
        return if (action is ReduxStateUpdatedAction && reduxState is CasaReduxState) {
            val fullLoadedReduxState = action.reduxState
            // A full-loaded payload that is not a CasaReduxState cannot be merged, so the reducer
            // throws instead.
            if (fullLoadedReduxState !is CasaReduxState) {
                throwIllegalStateException(action, fullLoadedReduxState)
            }

            // The loaded flag is a shared top-level property, not part of the state, and is set
            // before the merge runs.
            hasLoadedCachedState = true
            val mergedState = reduxState.mergeFullLoadReduxState(fullLoadedReduxState)
            // The API token is read from the full-loaded state rather than the current or merged
            // one.
            safeLet(Dispatcher.instance, fullLoadedReduxState.apiToken) { dispatcher, apiToken ->
                dispatchAllWalletAccountAndTransactionActionsForAllWalletGroups(
                    mergedState,
                    dispatcher,
                    vaultApiClient,
                    apiToken,
                )
            }
            Pair(mergedState, null)
        } else if (action is UpdateApplicationStatusAction && reduxState is CasaReduxState) {
            // The status call runs inside supervisorScope; an exception thrown by the call still
            // propagates out of reduce.
            val applicationStatusPair = supervisorScope {
                vaultApiClient.getApplicationStatus()
            }
            // Only the first element of the returned pair is used, and every state field other
            // than the five below stays as it was.
            val applicationStatus = applicationStatusPair.first
            Pair(
                reduxState.copy(
                    buyBitcoinEnabled = applicationStatus.allowBuyBtc,
                    minFeeRate = applicationStatus.minFeeRate,
                    minFeeRateTestnet = applicationStatus.minFeeRateTestnet,
                    suggestedBtcFeeRate = applicationStatus.suggestedBtcFeeRate,
                    feeEstimates = applicationStatus.feeEstimates,
                ),
                null,
            )
        } else {
            throwIllegalStateException(action, reduxState)
        }
    }
}
