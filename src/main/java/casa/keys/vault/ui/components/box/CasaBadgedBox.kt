/*
 * Draws an icon with an optional small circular badge at its top-right corner, and provides a
 * preview of it.
 */
package casa.keys.vault.ui.components.box

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import casa.keys.vault.R
import casa.keys.vault.ui.theme.casaColors

@Composable
fun CasaBadgedBox(
    icon: Painter,
    iconTint: Color,
    badgeColor: Color,
    isBadgeVisible: Boolean,
    modifier: Modifier = Modifier
) {
    // wrapContentSize comes before the caller's modifier in the chain, so any caller modifiers are
    // applied after the box wraps its content.
    Box(modifier = Modifier.wrapContentSize().then(modifier)) {
        // The icon is drawn first, so the badge is stacked on top of it.
        Icon(
            painter = icon,
            contentDescription = "badgeIcon",
            tint = iconTint
        )
        if (isBadgeVisible) {
            // The badge is an 8.dp circle in badgeColor, aligned to the top-end corner of the Box
            // and overlapping the icon. When isBadgeVisible is false, nothing extra is composed.
            Box(modifier = Modifier
                .clip(CircleShape)
                .size(8.dp)
                .background(badgeColor)
                .align(Alignment.TopEnd))
        }
    }
}

@Preview
@Composable
fun CasaBadgedBoxPreview() {
    // The preview shows the badge visible, using the theme's tealBadge color on a white sent-arrow
    // icon.
    CasaBadgedBox(
        icon = painterResource(id = R.drawable.ic_sent_arrow),
        iconTint = Color.White,
        badgeColor = MaterialTheme.casaColors.tealBadge,
        isBadgeVisible = true
    )
}
