/*
 * Carries one code string, with value equality and copy from the data class.
 */
package casa.keys.vault.redux.impl.action

data class ConfirmTwoFACodeAction(
    val code: String
): VaultAuthenticatedAction()
