/*
 * VaultAuthenticatedAction whose messaging token is nullable and defaults to null when omitted.
 */
package casa.keys.vault.redux.impl.action

data class UpdateCloudMessagingTokenAction(val fcmToken: String? = null) : VaultAuthenticatedAction()
