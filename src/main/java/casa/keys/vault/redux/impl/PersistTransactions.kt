/*
 * Saves the string-keyed transaction map to the store's data store as JSON, under a fixed key.
 */
package casa.keys.vault.redux.impl

import casa.keys.vault.model.CasaTx
import casa.keys.vault.toolbox.JsonParser

internal class PersistTransactions(
    private val store: CasaReduxStore,
    private val transactions: Map<String, List<CasaTx.TxStub>>
) {
    operator fun invoke() {
        // Saves directly rather than through the conditional helper; store.run brings the store's
        // lenSaveLog extension into scope, which is given the transactions label.
        store.dataStore.save(
            "redux_state.transactions",
            store.run { JsonParser.serialize(transactions).lenSaveLog("transactions") }
        )
    }
}
