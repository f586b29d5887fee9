/*
 * Authenticated data class holding the email address exactly as the user entered it.
 */
package casa.keys.vault.redux.impl.action

data class ResetPasswordAction(val enteredEmail: String) : VaultAuthenticatedAction()
