/*
 * Action carrying a map of WalletBalance values keyed by String identifiers.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.model.WalletBalance
import casa.keys.vault.redux.Action

data class MultiBalanceChangeAction(
    val balances: Map<String, WalletBalance>
) : Action()
