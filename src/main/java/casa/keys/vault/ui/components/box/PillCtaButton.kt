/*
 * Draws a pill-shaped call-to-action with a small circular close button over its top-right corner.
 * The caller's two row slots are centered inside the pill. Both boxes align to TopEnd of a
 * wrap-content parent, so the close circle overlaps the pill's corner. Because it is drawn last,
 * it sits on top and takes taps there. Tapping the pill calls onClickPos, and tapping the circle
 * calls onClickNeg.
 */
package casa.keys.vault.ui.components.box

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import casa.keys.vault.R
import casa.keys.vault.ui.theme.casaColors
import casa.keys.vault.ui.theme.White

@Composable
fun PillCtaButton(
    modifier: Modifier = Modifier,
    onClickPos: () -> Unit,
    onClickNeg: BoxScope.() -> Unit,
    topRowContent: @Composable RowScope.() -> Unit,
    bottomRowContent: @Composable RowScope.() -> Unit
) {
    // The outer box sizes itself to its content before the caller's modifier is applied, because
    // the caller's modifier is chained after wrapContentSize.
    Box(
        modifier = Modifier
            .wrapContentSize()
            .then(modifier)
    ) {
        // RoundedCornerShape(50) is a percentage, so at 60dp high each end is a 30dp-radius
        // semicircle.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .height(60.dp)
                .width(211.dp)
                .clip(RoundedCornerShape(50))
                .background(White.copy(0.1f))
                .clickable { onClickPos() }
        ) {
            // The image is declared before the text column, so it is drawn behind the rows at the
            // pill's right edge.
            Image(
                painter = painterResource(id = R.drawable.ic_small_rounded_waves),
                contentDescription = "wavesOnReferAFriend",
                modifier = Modifier.align(Alignment.CenterEnd)
            )

            // The column fills the 60dp height and centers the two rows vertically as a stack.
            Column(
                modifier = Modifier.fillMaxHeight(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                // The row fills the 211dp width and centers its content, so the column's Start
                // alignment has no visible effect.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.CenterHorizontally),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top,
                ) {
                    topRowContent()
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.CenterHorizontally),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    bottomRowContent()
                }
            }
        }

        // The close circle is 24dp and holds an 18dp icon, which leaves a 3dp margin on each side.
        Box(
            modifier = Modifier
                .clip(CircleShape)
                .align(Alignment.TopEnd)
                .background(MaterialTheme.casaColors.lightGreyBackground1)
                .size(24.dp)
                .clickable { onClickNeg() }
        ) {
            Icon(
                painter = painterResource(id = R.drawable.ic_close_white),
                contentDescription = "closeReferFriend",
                modifier = Modifier
                    .size(18.dp)
                    .align(Alignment.Center),
                tint = Color.White
            )
        }
    }
}
