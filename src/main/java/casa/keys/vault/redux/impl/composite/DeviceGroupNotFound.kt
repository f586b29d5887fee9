/*
 * Exception carrying the id of a device group that could not be found, also quoted in its message.
 */
package casa.keys.vault.redux.impl.composite

data class DeviceGroupNotFound(val deviceGroupId: String) : IllegalArgumentException("could not find DeviceGroup($deviceGroupId)")
