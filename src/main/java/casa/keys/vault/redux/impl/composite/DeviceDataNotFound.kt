/*
 * Exception carrying the id of a device that could not be found, also quoted in its message.
 */
package casa.keys.vault.redux.impl.composite

data class DeviceDataNotFound(val deviceId: String) : IllegalArgumentException("could not find Device($deviceId)")
