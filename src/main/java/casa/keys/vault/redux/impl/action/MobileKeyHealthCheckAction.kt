/*
 * Authenticated action whose only payload is a required, non-null deviceGroupId.
 */
package casa.keys.vault.redux.impl.action

data class MobileKeyHealthCheckAction(
    val deviceGroupId: String
) : VaultAuthenticatedAction()
