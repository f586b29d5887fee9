/*
 * Pairs an id string with a WalletBalance, so each action carries one balance.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.model.WalletBalance
import casa.keys.vault.redux.Action

data class BalanceChangeAction(
    val id: String,
    val walletBalance: WalletBalance
) : Action()
