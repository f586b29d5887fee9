/*
 * Persists the buy-bitcoin transaction list captured at construction through the store's
 * conditional data-store helper, under a fixed key.
 */
package casa.keys.vault.redux.impl

import casa.keys.vault.model.BuyBitcoinTx

internal class PersistBuyBtcHistory(
    private val store: CasaReduxStore,
    private val buyBitcoinTxs: List<BuyBitcoinTx>
) {
    operator fun invoke() {
        store.conditionalDataStorePersist(
            "redux_state.butteriest",
            buyBitcoinTxs,
            "buyBtcHistory"
        )
    }
}
