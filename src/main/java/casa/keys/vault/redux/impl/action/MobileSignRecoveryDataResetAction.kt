/*
 * Authenticated action that takes exactly one non-null deviceGroupId.
 */
package casa.keys.vault.redux.impl.action

data class MobileSignRecoveryDataResetAction(
    val deviceGroupId: String
) : VaultAuthenticatedAction()
