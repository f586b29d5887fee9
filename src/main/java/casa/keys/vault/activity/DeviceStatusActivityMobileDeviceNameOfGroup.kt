/*
 * Resolves a device group's mobile key name as a string resource lookup on the activity itself,
 * from the group label alone.
 */
package casa.keys.vault.activity

import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.model.User
import casa.keys.vault.model.mobileKeyDisplayName

internal val DeviceStatusActivity.mobileDeviceNameOfGroup: (DeviceGroup, User.Tier) -> String
    get() = { dg, tier ->
        getString(mobileKeyDisplayName(dg.label))
    }
