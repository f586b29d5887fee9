package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.redux.Action
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.toolbox.VaultAuthContextElement
import kotlinx.coroutines.withContext

// Runs the keyset data load with the vault auth token attached to the coroutine context.
suspend fun KeysetDataLoadReducer.reduceKeysetDataLoad(
    token: String,
    reduxState: ReduxState,
    action: Action
) =
    withContext(VaultAuthContextElement(token)) {
        // Inside withContext, `this` is the coroutine scope, so the labelled receiver passes the
        // reducer. The token also goes in as an argument, besides the context element.
        loadKeysetData(reduxState, this@reduceKeysetDataLoad, action, token)
    }
