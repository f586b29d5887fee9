package casa.keys.vault.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.ui.components.util.getActivity
import casa.keys.vault.viewmodel.DeviceGroupUIModel

// Lays out the keyset button, an optional status strip and the status indicator for a device group.
@Composable
fun KeysetContainer(
    model: DeviceGroupUIModel?,
    modifier: Modifier = Modifier,
    shouldShowStatus: Boolean = true,
    customLottie: Int? = null,
    onClick: () -> Unit,
) {
    // A null model renders nothing, not even the button.
    if (model == null) return
    // Null when the context is not hosted by a MainActivity.
    val maybeActivity = LocalContext.current.getActivity() as? MainActivity
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        KeysetButton(Modifier, model, customLottie, onClick)
        // When false, only the button is drawn; the spacers, divider and indicator are all
        // skipped.
        if (shouldShowStatus) {
            Spacer(modifier = Modifier.height(8.dp))
            // Short vertical divider between the button and the status indicator.
            Spacer(
                modifier = Modifier
                    .height(12.dp)
                    .width(2.dp)
                    .clip(RoundedCornerShape(50))
                    .background(MaterialTheme.colors.secondary),
            )
            Spacer(modifier = Modifier.height(8.dp))
            if (model.isTeamSigning) {
                // Team signing groups reuse the button's onClick for taps on their indicator.
                TeamSigningStatusIndicator(model.statusText, Modifier, onClick)
            } else {
                KeysetStatusIndicator(model.statusText, model.numKeysForStatus, model.deviceGroupState, model.needsHealthCheck) {
                    // Unlike the team signing branch, this tap goes to handleStatusIndicatorTap
                    // rather than onClick, and the activity passed may be null.
                    handleStatusIndicatorTap(maybeActivity, model)
                }
            }
        }
    }
}
