/*
 * Carries fetched balances as id and balance pairs to merge into state.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.model.WalletBalance
import casa.keys.vault.redux.Action

class BalanceUpdatedAction(
    val updatedBalances: List<Pair<String, WalletBalance>>
) : Action()
