/*
 * Forwards the device groups unchanged to the reducer's xPub regeneration check.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.model.DeviceGroup

internal fun checkXPubRegen(reducer: KeysetDataLoadReducer, deviceGroups: List<DeviceGroup>) {
    reducer.checkForXPubRegen(deviceGroups)
}
