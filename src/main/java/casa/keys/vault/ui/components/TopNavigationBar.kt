/*
 * Draws a screen header: a full-width box holding a left row of round icon buttons, a centred
 * title and an optional add button in the top-end corner. TopNavigationBar computes an icon size
 * from the bar's width and hands it to TopNavBarButton, which sizes both its round button and its
 * badged icon from that one value. NavigationButton builds the same kind of button with fixed
 * sizes instead. Both buttons wrap a Material Button in a clickable Box, so taps on the space
 * around the circle run the same callback.
 */
package casa.keys.vault.ui.components

import android.content.res.Configuration
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import casa.keys.vault.R
import casa.keys.vault.ui.theme.CasaTheme
import casa.keys.vault.ui.theme.White

/**
 * Navigation bar to be included in the content of each primary screen to show the title of the page,
 * control the left action, and optionally show a help button and an add button
 */
@Composable
fun TopNavigationBar(
    modifier: Modifier = Modifier,
    @StringRes titleRes: Int,
    @DrawableRes rightIconRes: Int? = null,
    rightIconContentDescription: String? = null,
    leftAction: () -> Unit,
    leftBadgeColor: Color,
    centerLeftAction: (() -> Unit)? = null,
    addAction: (() -> Unit)? = null,
) {
    // The caller's modifier is chained after the default padding, so it acts inside the 24dp by
    // 16dp inset rather than replacing it; BoxWithConstraints supplies the maxWidth used for the
    // icon size below.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 16.dp)
            .then(modifier),
    ) {
        // Icon size is derived once from the initial available width
        val iconSize = remember { maxWidth * 0.06f }

        // The row is pinned to the start and sized to its children, so the help button sits
        // directly after the profile button and spacer.
        Row(
            modifier = Modifier
                .wrapContentWidth()
                .align(Alignment.CenterStart),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only the profile button receives the badge colour; on a 360dp wide bar it gets
            // 21.6dp icons inside a 38.88dp button.
            TopNavBarButton(
                painterRes = R.drawable.ic_profile,
                onClick = leftAction,
                iconSize = iconSize,
                badgeColor = leftBadgeColor
            )
            Spacer(modifier = Modifier.width(12.dp))
            // Passing null for centerLeftAction drops the help button, leaving just the profile
            // button and the spacer in the row.
            if (centerLeftAction != null) {
                TopNavBarButton(
                    painterRes = R.drawable.ic_help,
                    onClick = centerLeftAction,
                    iconSize = iconSize
                )
            }
        }

        // The title is centred on the full bar width, independent of how wide the left row is.
        Text(
            modifier = Modifier.align(Alignment.Center),
            text = stringResource(id = titleRes),
            color = White,
            fontSize = 26.sp,
            style = MaterialTheme.typography.h1
        )

        if (addAction != null) {
            // Uses a fixed 18dp icon instead of the width-based size, which gives a 32.4dp button,
            // and is aligned to the top-end corner rather than centred vertically.
            TopNavBarButton(
                painterRes = R.drawable.ic_plus,
                onClick = addAction,
                modifier = Modifier.align(Alignment.TopEnd),
                iconSize = 18.dp
            )
        }
    }
}

@Composable
fun NavigationButton(
    @DrawableRes painterRes: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    iconSize: Dp = 24.dp,
    badgeColor: Color = Color.Transparent,
) {
    // The 45dp box is the tap area; the caller's modifier comes after clickable, so any size or
    // padding it adds applies inside that area.
    Box(modifier = Modifier
        .size(45.dp)
        .widthIn()
        .clickable(onClick = onClick)
        .then(modifier),
        contentAlignment = Alignment.Center
    ) {
        // The 32dp circle has a 10% white fill; the icon receives the caller's iconSize while its
        // container stays 16dp.
        Button(
            modifier = Modifier.size(32.dp),
            onClick = onClick,
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(backgroundColor = White.copy(alpha = 0.1f)),
            contentPadding = PaddingValues(4.dp)
        ) {
            // The badge is always requested visible; with the default transparent colour nothing
            // shows.
            CasaBadgedBox(
                icon = painterResource(painterRes),
                iconTint = MaterialTheme.colors.onBackground,
                badgeColor = badgeColor,
                isBadgeVisible = true,
                modifier = Modifier
                    .size(16.dp)
                    .background(Color.Transparent),
                iconSize = iconSize
            )
        }
    }
}

@Composable
fun TopNavBarButton(
    @DrawableRes painterRes: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    iconSize: Dp = 24.dp,
    badgeColor: Color = Color.Transparent,
) {
    // Outer size is the larger of 45dp or the button plus 12dp of padding: a 38.88dp button makes
    // a 50.88dp box, while a 32.4dp button stays at 45dp.
    Box(
        modifier = Modifier
            .wrapContentSize()
            .sizeIn(minWidth = 45.dp, minHeight = 45.dp)
            .padding(6.dp)
            .clickable(onClick = onClick)
            .then(modifier),
        contentAlignment = Alignment.Center
    ) {
        // Button diameter is 1.8 times the icon size, leaving room around the icon for the 4dp
        // content padding.
        Button(
            modifier = Modifier.size(iconSize.times(1.8f)),
            onClick = onClick,
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(backgroundColor = White.copy(alpha = 0.15f)),
            contentPadding = PaddingValues(4.dp)
        ) {
            CasaBadgedBox(
                icon = painterResource(painterRes),
                iconTint = MaterialTheme.colors.onBackground,
                badgeColor = badgeColor,
                isBadgeVisible = true,
                modifier = Modifier
                    .size(iconSize)
                    .background(Color.Transparent),
                iconSize = iconSize
            )
        }
    }
}

/**
 * Two previews render the same content, one in the default mode and one in night mode with a
 * background.
 */
@Preview(name = "Light Mode")
@Preview(
    uiMode = Configuration.UI_MODE_NIGHT_YES,
    showBackground = true,
    name = "Dark Mode"
)
@Composable
fun TopNavigationBarPreview() {
    CasaTheme {
    }
}
