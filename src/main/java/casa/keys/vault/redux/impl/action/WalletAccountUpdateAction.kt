/*
 * Wraps a single WalletAccount value as a plain Action.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.model.WalletAccount
import casa.keys.vault.redux.Action

data class WalletAccountUpdateAction(
		val walletAccount: WalletAccount
) : Action()
