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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.R
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.ui.theme.Periwinkle01
import casa.keys.vault.ui.theme.RichBlack
import casa.keys.vault.ui.theme.Teal01
import casa.keys.vault.ui.theme.White
import casa.keys.vault.ui.theme.casaColors
import casa.keys.vault.viewmodel.DeviceGroupUIModel

// Status indicator and colour helpers for the vault tab: a tappable badge,
// the tap handler, and the background, icon and text colours chosen from a
// device group status.

@Composable
fun TeamSigningStatusIndicator(
  @StringRes statusTextRes: Int,
  modifier: Modifier = Modifier,
  onClick: () -> Unit
) {
  // The caller's modifier is applied last, so it acts inside the fixed 38dp height, the clipped
  // pill shape and the click area. Clipping before background and clickable keeps both the fill
  // and the ripple inside the pill. RoundedCornerShape(50) rounds each corner by 50 percent, which
  // makes a full pill.
  Box(
    modifier = Modifier
      .height(38.dp)
      .wrapContentWidth()
      .clip(RoundedCornerShape(50))
      .background(Periwinkle01)
      .clickable(
        onClick = onClick
      )
      .then(modifier)
  ) {
    Row(
      Modifier
        .padding(horizontal = 16.dp)
        .fillMaxHeight()
        .wrapContentWidth(),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically
    ) {
      Icon(
        painter = painterResource(id = R.drawable.ic_vault_safe_key_icon),
        contentDescription = "key status image",
        modifier = Modifier.size(18.dp),
        tint = RichBlack
      )
      // 1 is passed as the only format argument, so a single placeholder in the resource shows 1.
      Text(
        text = stringResource(
          statusTextRes, 1
        ),
        modifier = Modifier.padding(start = 8.dp),
        color = RichBlack,
        fontSize = 12.sp,
        style = MaterialTheme.typography.h1
      )
    }
  }
}


/**
 * Opens the security review drawer for the model's device group
 */
fun handleStatusIndicatorTap(
  mainActivityInterface: MainActivity?,
  model: DeviceGroupUIModel
) {
  // A null activity makes the tap do nothing.
  mainActivityInterface?.showSecurityReviewDrawer(
    model.deviceGroupState.deviceGroup
  )
}


@Composable
fun getBackgroundStatusColor(status: DeviceGroupStatus): Color {
  // Only KeyMissing, KeyRotation and Empty get the error background. These are the same three
  // statuses that get RichBlack text in getStatusTextColor, so keep the two in step.
  return when {
    status == DeviceGroupStatus.UnRestricted.KeyMissing -> {
      MaterialTheme.colors.error
    }
    status == DeviceGroupStatus.UnRestricted.Incomplete.KeyRotation -> {
      MaterialTheme.colors.error
    }
    (status == DeviceGroupStatus.UnRestricted.Incomplete.Empty) -> {
      MaterialTheme.colors.error
    }
    else -> {
      return MaterialTheme.colors.secondary
    }
  }
}

@Composable
fun getStatusIconColor(
  status: DeviceGroupStatus,
  isYellowWarning: Boolean = false
): Color {
  // isYellowWarning only matters in the else branch. KeysetAccessExpired gets an error-coloured
  // icon on the secondary background.
  return when {
    status == DeviceGroupStatus.UnRestricted.KeyMissing -> {
      RichBlack
    }
    status == DeviceGroupStatus.UnRestricted.Incomplete.KeyRotation -> {
      RichBlack
    }
    status == DeviceGroupStatus.UnRestricted.KeysetAccessExpired -> {
      MaterialTheme.colors.error
    }
    (status == DeviceGroupStatus.UnRestricted.Incomplete.Empty) -> {
      RichBlack
    }
    else -> {
      return if (isYellowWarning) {
        MaterialTheme.casaColors.yellowWarning
      } else {
        Teal01
      }
    }
  }
}

@Composable
fun getStatusTextColor(
  status: DeviceGroupStatus
): Color {
  // RichBlack goes on the error background and White on every other status.
  return when {
    status == DeviceGroupStatus.UnRestricted.KeyMissing -> {
      RichBlack
    }
    status == DeviceGroupStatus.UnRestricted.Incomplete.KeyRotation -> {
      RichBlack
    }
    (status == DeviceGroupStatus.UnRestricted.Incomplete.Empty) -> {
      RichBlack
    }
    else -> {
      White
    }
  }
}
