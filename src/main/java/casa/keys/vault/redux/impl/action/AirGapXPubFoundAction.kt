/*
 * Bundles a scanned string with its device group, location type and device type in one immutable
 * action.
 */
package casa.keys.vault.redux.impl.action

data class AirGapXPubFoundAction(
    val deviceGroupId: String,
    val locationType: String,
    val scannedStr: String,
    val deviceType: String
) : VaultAuthenticatedAction()
