/*
 * Builds the label for a mobile key from the current state, using this screen's device group and
 * the user's tier, or the generic mobile key string.
 */
package casa.keys.vault.activity

import casa.keys.vault.R
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.composite.deviceGroupFromId
import casa.keys.vault.safeLet

internal fun DeviceStatusActivity.ActionItemRenderer.mobileDeviceLabel(activity: DeviceStatusActivity): (CasaReduxState) -> String = { appState: CasaReduxState ->
    safeLet(appState.deviceGroupFromId(activity.deviceGroupId), appState.user?.tier, mobileDeviceLabelOfGroup(activity)) ?: activity.getString(
        R.string.mobile_key)
}
