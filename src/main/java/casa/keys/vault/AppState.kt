/*
 * Deprecated read-only view of the user and balances, with a no-op default reset.
 */
package casa.keys.vault

import casa.keys.vault.model.User
import casa.keys.vault.state.Balances

@Deprecated("Use CasaReduxState")
interface AppState {
    val user: User?
    val balances: Balances?

    fun reset() {
    }
}
