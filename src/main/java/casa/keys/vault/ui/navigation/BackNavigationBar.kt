/*
 * Draws a top bar in one Box that layers a tappable back or close icon at the start, an optional
 * centered title row and an optional options icon at the end. The caller's modifier is chained
 * after the built-in padding, full width and wrapped height, so it adds to those rather than
 * replacing them. Tapping the start icon calls onBackPressed, and tapping the options icon calls
 * onOptionsPressed.
 */
package casa.keys.vault.ui.navigation

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import casa.keys.vault.R
import casa.keys.vault.ui.theme.casaColors

@Composable
fun BackNavigationBar(
    modifier: Modifier = Modifier,
    titleContent: (@Composable RowScope.() -> Unit)? = null,
    isClose: Boolean = false,
    hasOptions: Boolean = false,
    onOptionsPressed: (() -> Unit)? = null,
    onBackPressed: () -> Unit,
) {
    // Children of a Box overlap, so each child picks its own spot with align; the title is
    // centered on the full bar width whatever the icon sizes.
    Box(
        contentAlignment = Alignment.TopStart,
        modifier = Modifier
            .padding(start = 10.dp, top = 10.dp)
            .fillMaxWidth()
            .wrapContentHeight()
            .then(modifier)
    ) {
        // The 44dp clickable box is larger than the 32dp image it holds, so the touch area extends
        // beyond the drawn glyph.
        Box(Modifier
            .size(44.dp)
            .align(Alignment.CenterStart)
            .clickable(onClick = onBackPressed),
            contentAlignment = Alignment.Center) {
            // The same click handler runs in both cases; isClose only swaps the drawable.
            Image(
                painter = if (isClose) {
                     painterResource(id = R.drawable.ic_rounded_close)
                } else {
                     painterResource(id = R.drawable.ic_back_icon)
                },
                contentDescription = "back arrow",
                modifier = Modifier.size(32.dp)
            )

        }

        // With a null titleContent no Row is composed, leaving only the icons.
        if (titleContent != null) {
            Row(
                modifier = Modifier
                    .wrapContentHeight()
                    .wrapContentWidth()
                    .align(Alignment.Center),
            ) {
                titleContent()
            }
        }

        // If hasOptions is true but onOptionsPressed is null, the icon still shows and reacts to
        // taps, but the safe call does nothing.
        if (hasOptions) {
            // The outer Box pads only start and top, so the 14dp end padding keeps this icon off
            // the right edge.
            Icon(painter = painterResource(id = R.drawable.ic_more_ellipse_horiz),
                contentDescription = "options",
                modifier = Modifier
                    .padding(top = 6.dp, end = 14.dp)
                    .size(24.dp)
                    .align(Alignment.CenterEnd)
                    .clickable {
                        onOptionsPressed?.invoke()
                    },
                tint = MaterialTheme.casaColors.onBackground
            )
        }
    }
}
