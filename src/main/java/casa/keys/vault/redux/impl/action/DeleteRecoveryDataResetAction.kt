/*
 * An authenticated action keyed by a single device group id.
 */
package casa.keys.vault.redux.impl.action

data class DeleteRecoveryDataResetAction(val deviceGroupId: String) : VaultAuthenticatedAction()
