/*
 * Authenticated action with no fields, so each instance is a payload-free signal.
 */
package casa.keys.vault.redux.impl.action

class RefreshRecoveryDataResetAction : VaultAuthenticatedAction()
