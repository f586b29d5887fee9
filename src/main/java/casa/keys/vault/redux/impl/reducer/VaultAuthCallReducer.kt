/*
 * Lets reducers run only while the API token's date lies more than a minute ahead.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.data.getDate
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Reducer
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.toolbox.JsonParser

abstract class VaultAuthCallReducer : Reducer() {

    override fun reduces(action: Action, reduxState: ReduxState?): Boolean {
        if (reduxState !is CasaReduxState) return false

        // For example, a token date of 12:05 with now at 12:03 gives 12:04, which is still ahead,
        // so the result is true; a missing token or date gives false.
        return reduxState.apiToken?.let { getDate(it, JsonParser) }?.minusMinutes(1)?.isAfterNow() ?: false
    }
}
