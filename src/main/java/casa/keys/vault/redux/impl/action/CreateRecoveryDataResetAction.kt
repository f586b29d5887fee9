/*
 * Carries one device group id as an immutable VaultAuthenticatedAction data class.
 */
package casa.keys.vault.redux.impl.action

data class CreateRecoveryDataResetAction(
    val deviceGroupId: String
) : VaultAuthenticatedAction()
