/*
 * Replaces the bioInfo of a CasaReduxState with the one carried by a BioInfoUpdatedAction. reduces
 * only accepts that exact pair, and reduce passes any other pair to throwIllegalStateException.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Reducer
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.BioInfoUpdatedAction

@OptIn(kotlinx.serialization.ExperimentalSerializationApi::class)
class BioInfoUpdatedReducer : Reducer() {
    override fun reduces(action: Action, reduxState: ReduxState?) =
        action is BioInfoUpdatedAction && reduxState is CasaReduxState

    override suspend fun reduce(reduxState: ReduxState, action: Action) =
        if (reduxState !is CasaReduxState || action !is BioInfoUpdatedAction) {
            throwIllegalStateException(action, reduxState)
        } else {
            // copy keeps every other field of the state as it was, and the second element of the
            // pair is null.
            reduxState.copy(bioInfo = action.bioInfo) to null
        }
}
