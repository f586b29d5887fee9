/*
 * Data action pairing a device group id with the DeviceGroup.KeySetupType to apply to it.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.model.DeviceGroup

data class UpdateExpectedLocationsTypeAction(
  val deviceGroupId: String, val keySetupType: DeviceGroup.KeySetupType
) : VaultAuthenticatedAction()
