/*
 * Maps a device group to its mobile key display string, resolved through the activity's resources.
 */
package casa.keys.vault.activity

import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.model.User
import casa.keys.vault.model.mobileKeyDisplayName

internal fun DeviceStatusActivity.ActionItemRenderer.mobileDeviceLabelOfGroup(activity: DeviceStatusActivity): (DeviceGroup, User.Tier) -> String = { dg, tier ->
    activity.getString(mobileKeyDisplayName(dg.label))
}
