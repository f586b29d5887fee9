/*
 * Holds a DeviceGroupState and draws its status and device group as a KeyStatusPill.
 */
package casa.keys.vault.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import casa.keys.vault.redux.impl.composite.DeviceGroupState
import casa.keys.vault.ui.components.custom.KeyStatusPill

class DeviceStatusPill(
    val deviceGroupState: DeviceGroupState,
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        KeyStatusPill(
            keyStatus = deviceGroupState.status,
            deviceGroupState.deviceGroup,
        )
    }

}
