/*
 * Shows the key status pill for the view model's current device group inside an
 * animated-visibility scope.
 */
package casa.keys.vault.ui.components.transactions

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.ui.components.custom.KeyStatusPill
import casa.keys.vault.viewmodel.transactions.PayTransactionHistoryViewModel

internal class KeyStatusPillContent(
    private val viewModel: PayTransactionHistoryViewModel
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // Draws nothing while the state or its device group is null. A null status falls back to
        // UnRestricted.OK, so the pill always gets a status.
        viewModel.deviceGroupState.value?.deviceGroup?.let { deviceGroup ->
            KeyStatusPill(
                keyStatus = viewModel.deviceGroupState.value?.status
                    ?: DeviceGroupStatus.UnRestricted.OK,
                deviceGroup = deviceGroup
            )
        }
    }
}
