/*
 * Bundles a device group with its overall status, name and per-key statuses, and derives summary
 * checks from them.
 */
package casa.keys.vault.redux.impl.composite

import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.Name
import casa.keys.vault.model.DeviceGroup

data class DeviceGroupState(
    val status: DeviceGroupStatus,
    val name: Name,
    val deviceGroup: DeviceGroup,
    val keys: List<DeviceGroupStatus.Key>
) {

    /**
     * Returns the first status in KEYSET_STATUS_ORDER that any key holds, so the list's order sets
     * priority. With no keys, or none holding a listed status, it reports Ok.
     */
    fun minKeyStatus() = (
            KEYSET_STATUS_ORDER.firstOrNull {
                keys.any { key ->
                    key.status == it
                }
            } ?: DeviceGroupStatus.Key.Status.Ok
            )


    fun needsHealthCheck() = keys.any {
        it.needsHealthCheck
    }

    /**
     * True only for the three UnRestricted states listed here; every other status gives false.
     */
    val isMissingKey get() = when(status) {
        DeviceGroupStatus.UnRestricted.KeyMissing,
        DeviceGroupStatus.UnRestricted.Incomplete.Empty,
        DeviceGroupStatus.UnRestricted.Incomplete.KeyRotation -> true
        else -> false
    }

    companion object {
        /**
         * Ordered from highest to lowest priority for minKeyStatus, and statuses not listed here
         * are never reported by it.
         */
        private val KEYSET_STATUS_ORDER = listOf(
            DeviceGroupStatus.Key.Status.SetupIncomplete,
            DeviceGroupStatus.Key.Status.Compromised,
            DeviceGroupStatus.Key.Status.KeyMismatch,
            DeviceGroupStatus.Key.Status.NotBackedUp,
        )
    }
}
