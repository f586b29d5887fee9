/*
 * VaultAuthenticatedAction carrying one enable flag, and two instances are equal when their flags
 * match.
 */
package casa.keys.vault.redux.impl.action

data class UpdateHWWTwoFAAction(val enable: Boolean) : VaultAuthenticatedAction()
