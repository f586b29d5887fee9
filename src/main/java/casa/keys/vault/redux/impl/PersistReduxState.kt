/*
 * Serializes the whole redux state to JSON first, then hands that string to the store's
 * conditional data-store persist under the redux_state key.
 */
package casa.keys.vault.redux.impl

import casa.keys.vault.redux.ReduxState
import casa.keys.vault.toolbox.JsonParser

internal class PersistReduxState(private val store: CasaReduxStore, private val reduxState: ReduxState) {
    operator fun invoke() {
        store.conditionalDataStorePersist(
            "redux_state",
            JsonParser.serialize(reduxState),
            "reduxstate"
        )
    }
}
