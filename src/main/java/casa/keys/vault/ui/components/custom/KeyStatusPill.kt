/*
 * Draws a rounded, clickable status pill for a device group, made of a colored dot, a short label
 * and sometimes a chevron. A single when expression turns the DeviceGroupStatus into the label,
 * dot color, background and text color. Each branch also overwrites the mutable defaults declared
 * above it. The results are then laid out as a capsule Box holding a Row. Tapping opens the
 * security review drawer on MainActivity, except for TransferRequired, which starts the transfer
 * screen for a result.
 */
package casa.keys.vault.ui.components.custom

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.R
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.activity.TransferInfoActivity
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.ui.components.util.getActivity
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.ui.theme.casaColors
import casa.keys.vault.REQUEST_CODE_TRANSFER_FUNDS

@Composable
fun KeyStatusPill(keyStatus: DeviceGroupStatus, deviceGroup: DeviceGroup) {
    val context = LocalContext.current
    // The hard cast throws ClassCastException whenever the pill is composed inside any activity
    // other than MainActivity.
    val activity = context.getActivity() as MainActivity
    // Declared as a val without a value, so every branch of the when below must assign it exactly
    // once, or the code does not compile.
    val statusText: String?
    var background = MaterialTheme.colors.secondary
    var textColor: Color = Color.White
    // This is the default tap action, and only the TransferRequired branch replaces it.
    var function: () -> Unit = { activity.showSecurityReviewDrawer(deviceGroup, true) }
    var showCarrot = false
    // Each branch's last expression becomes the dot color, while the branch also sets the other
    // values as side effects. For example, SetupIncomplete gives a white background, onSurface
    // text and a pinkRedError dot.
    val dotColor: Color = when(keyStatus) {
        DeviceGroupStatus.UnRestricted.BackupMissing -> {
            statusText = stringResource(id = R.string.pay_tab_transaction_pill_key_status_backup_missing)
            MaterialTheme.casaColors.yellowWarning
        }
        DeviceGroupStatus.UnRestricted.TransferRequired -> {
            statusText = stringResource(id = R.string.pay_tab_transaction_pill_key_status_transfer_required)
            // Starts TransferInfoActivity for this group's id under REQUEST_CODE_TRANSFER_FUNDS,
            // so the result comes back to MainActivity under that code.
            function = { activity.horizStartActivityForResult(TransferInfoActivity.intent(activity, deviceGroup.id), REQUEST_CODE_TRANSFER_FUNDS) }
            MaterialTheme.casaColors.pinkRedError
        }
        DeviceGroupStatus.UnRestricted.KeyMissing -> {
            // First active device whose location type is "a"
            val payKey = deviceGroup.devices.firstOrNull { it.active && it.locationType == "a" }
            // With no matching device, the generic missing-key label keeps the default secondary
            // background and white text. A match switches the pill to the pay-key-missing label on
            // a white background with a chevron.
            if(payKey == null) {
                statusText = stringResource(id = R.string.pay_tab_transaction_pill_key_status_missing_key)
            } else {
                statusText = stringResource(id = R.string.pay_tab_transaction_pill_key_status_pay_key_missing)
                background = Color.White
                textColor = MaterialTheme.casaColors.onSurface
                showCarrot = true
            }
            MaterialTheme.casaColors.pinkRedError
        }
        DeviceGroupStatus.UnRestricted.Incomplete.KeyRotation -> {
            statusText = stringResource(id = R.string.pay_tab_transaction_pill_key_status_replace_key)
            MaterialTheme.casaColors.pinkRedError
        }
        DeviceGroupStatus.UnRestricted.Incomplete.SetupIncomplete,
        DeviceGroupStatus.UnRestricted.Incomplete.Empty -> {
            statusText = stringResource(id = R.string.pay_tab_transaction_pill_key_status_setup_incomplete)
            background = Color.White
            textColor = MaterialTheme.casaColors.onSurface
            MaterialTheme.casaColors.pinkRedError
        }
        else -> {
            // Any other status yields no label, which later shows as an empty string. It also gets
            // a white dot on the secondary background, and tapping still opens the drawer.
            statusText = null
            Color.White
        }
    }

    // Clipping before background makes the fill follow the 50 percent corner radius, a capsule.
    // Because clickable comes after padding, only the area inside the 17 by 10 dp padding responds
    // to taps.
    Box(
        modifier = Modifier
            .wrapContentSize(Alignment.Center)
            .clip(shape = RoundedCornerShape(50))
            .background(background)
            .padding(horizontal = 17.dp, vertical = 10.dp)
            .clickable(onClick = function)
    ) {
        Row(
            modifier = Modifier
                .wrapContentSize(Alignment.Center),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .size(12.dp)
                    .background(color = dotColor)
                    .align(Alignment.CenterVertically)
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = statusText ?: "",
                color = textColor,
                fontSize = 12.sp,
                style = MaterialTheme.typography.h1,
            )
            if(showCarrot) {
                Spacer(modifier = Modifier.width(8.dp))
                Icon(
                    painter = painterResource(id = R.drawable.ic_chevron),
                    contentDescription = "rightChevronIcon",
                    modifier = Modifier
                        .height(16.dp)
                        .align(Alignment.CenterVertically)
                        .scale(scaleX = .5f, scaleY = 1f),
                    tint = MaterialTheme.casaColors.onSurface
                )
            }
        }
    }
}
