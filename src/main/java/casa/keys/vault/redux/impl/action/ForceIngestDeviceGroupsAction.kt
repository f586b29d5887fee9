/*
 * Like the single-group ingest action, but holds a list of ids.
 */
package casa.keys.vault.redux.impl.action

data class ForceIngestDeviceGroupsAction(val deviceGroupIds: List<String>) : VaultAuthenticatedAction()
