/*
 * Keeps only the device groups whose userId equals the given user's id, in list order; with no
 * match the result is empty.
 */
package casa.keys.vault.redux.impl

import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.model.User

internal object DeviceGroupsForUser : (List<DeviceGroup>, User) -> List<DeviceGroup> {
    override operator fun invoke(deviceGroups: List<DeviceGroup>, user: User): List<DeviceGroup> {
        return deviceGroups.filter { it.userId == user.id }
    }
}
