/*
 * An authenticated action that carries a single two-factor code string.
 */
package casa.keys.vault.redux.impl.action

data class DeleteTwoFACodeAction(val code: String) : VaultAuthenticatedAction()
