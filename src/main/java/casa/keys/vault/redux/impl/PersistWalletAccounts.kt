/*
 * Persists the wallet account list captured at construction through the store's conditional
 * data-store helper, under the fixed key below.
 */
package casa.keys.vault.redux.impl

import casa.keys.vault.model.WalletAccount

internal class PersistWalletAccounts(
    private val store: CasaReduxStore,
    private val walletAccounts: List<WalletAccount>
) {
    operator fun invoke() {
        store.conditionalDataStorePersist(
            "redux_state.callstacks",
            walletAccounts,
            "walletAccounts"
        )
    }
}
