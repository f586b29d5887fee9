/*
 * Handles UpdateHiddenAssetsPeakAction on a CasaReduxState by copying the state with
 * tempUnHiddenDeviceGroupId set to the action's deviceGroupId, returning no follow-up action.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Reducer
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.UpdateHiddenAssetsPeakAction

class HiddenAssetsReducer : Reducer() {
    override fun reduces(action: Action, reduxState: ReduxState?) =
        reduxState is CasaReduxState && action is UpdateHiddenAssetsPeakAction

    override suspend fun reduce(reduxState: ReduxState, action: Action): Pair<ReduxState, Action?> {
        if (reduxState !is CasaReduxState || action !is UpdateHiddenAssetsPeakAction) {
            // Any other state or action type is passed to the companion's
            // throwIllegalStateException helper.
            Reducer.Companion.throwIllegalStateException(action, reduxState)
        }
        return Pair(
            reduxState.copy(
                tempUnHiddenDeviceGroupId = action.deviceGroupId
            ),
            null
        )
    }
}
