/*
 * Persists the wallet group list captured at construction through the store's conditional
 * data-store helper, under a fixed key.
 */
package casa.keys.vault.redux.impl

import casa.keys.vault.model.WalletGroup

internal class PersistWalletGroups(
    private val store: CasaReduxStore,
    private val walletGroups: List<WalletGroup>
) {
    operator fun invoke() {
        store.conditionalDataStorePersist(
            "redux_state.walletgroups",
            walletGroups,
            "walletGroups"
        )
    }
}
