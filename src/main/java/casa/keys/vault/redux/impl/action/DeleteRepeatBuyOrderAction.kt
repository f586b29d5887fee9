/*
 * An authenticated action that carries a single repeat buy order id.
 */
package casa.keys.vault.redux.impl.action

data class DeleteRepeatBuyOrderAction(val id: String) : VaultAuthenticatedAction()
