/*
 * An authenticated action that names exactly one device group id.
 */
package casa.keys.vault.redux.impl.action

data class ForceIngestDeviceGroupAction(val deviceGroupId: String) : VaultAuthenticatedAction()
