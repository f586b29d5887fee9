/*
 * Persists the device group list captured at construction through the store's conditional
 * data-store helper, under a fixed key.
 */
package casa.keys.vault.redux.impl

import casa.keys.vault.model.DeviceGroup

internal class PersistDeviceGroups(
    private val store: CasaReduxStore,
    private val deviceGroups: List<DeviceGroup>
) {
    operator fun invoke() {
        store.conditionalDataStorePersist(
            "redux_state.devicegroups",
            deviceGroups,
            "deviceGroups"
        )
    }
}
