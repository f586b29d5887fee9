/*
 * An authenticated action that pairs a device group id with a Coin.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.data.Coin

data class DeleteRecoveryTransactionsAction(val deviceGroupId: String, val appCoin: Coin) : VaultAuthenticatedAction()
