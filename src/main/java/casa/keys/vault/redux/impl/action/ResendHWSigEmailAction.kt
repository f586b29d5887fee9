/*
 * Authenticated data class keyed only by txId, so actions with equal ids compare equal.
 */
package casa.keys.vault.redux.impl.action

data class ResendHWSigEmailAction(val txId: String) : VaultAuthenticatedAction()
