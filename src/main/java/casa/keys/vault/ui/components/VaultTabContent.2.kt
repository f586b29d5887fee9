package casa.keys.vault.ui.components

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import casa.keys.vault.R
import casa.keys.vault.redux.impl.composite.DeviceGroupState

// Pill-shaped keyset status label: a key icon followed by a key count text,
// colored by the device group status. Tapping it calls onClick.
@Composable
fun KeysetStatusIndicator(
    @StringRes statusTextRes: Int,
    numKeys: Int,
    state: DeviceGroupState,
    needsHealthCheck: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {

    // Caller modifiers come after clip, background and clickable, so they act inside the pill.
    // Caller padding shrinks the content, not the tappable area. Clipping first keeps the
    // background and click ripple inside the shape; 50 percent corners on a 38dp height give 19dp
    // radius, fully round ends.
    Box(
        modifier = Modifier
            .height(38.dp)
            .wrapContentWidth()
            .clip(RoundedCornerShape(50))
            .background(
                color = getBackgroundStatusColor(state.status)
            )
            .clickable(onClick = onClick)
            .then(modifier),
        contentAlignment = Alignment.TopStart

    ) {
        // Filling the Box height lets CenterVertically center the icon and text in the 38dp pill,
        // regardless of the Box's TopStart alignment.
        Row(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .fillMaxHeight() // fill Box
                .wrapContentWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only the icon tint reflects needsHealthCheck; background and text colors depend only
            // on status.
            Icon(
                painter = painterResource(id = R.drawable.ic_vault_safe_key_icon),
                contentDescription = "key status image",
                modifier = Modifier
                    .size(18.dp),
                tint = getStatusIconColor(state.status, needsHealthCheck)
            )


            // statusTextRes must take numKeys as its format argument. fontSize overrides the h1
            // size.
            Text(
                text = stringResource(id = statusTextRes, numKeys),
                style = MaterialTheme.typography.h1,
                fontSize = 12.sp,
                modifier = Modifier.padding(start = 8.dp),
                color = getStatusTextColor(state.status)
            )
        }

    }

}
