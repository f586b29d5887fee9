/*
 * Renders an address string as chunked, styled text, optionally framed in a dashed rounded
 * outline. ChunkedAddressPill draws the outline behind a padded Row and hands the text to
 * ChunkedAddressText. ChunkedAddressText takes its annotated string from
 * buildChunkedAnnotatedAddressString and overrides the h4 style's size, line height and letter
 * spacing. A preview shows the pill inside the app theme.
 */
package casa.keys.vault.ui.components.custom

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import casa.keys.vault.ui.components.util.buildChunkedAnnotatedAddressString
import casa.keys.vault.ui.theme.CasaTheme
import casa.keys.vault.ui.theme.casaColors

@Composable
fun ChunkedAddressPill(
    address: String,
    modifier: Modifier = Modifier
) {
    // Each dash is 15 px drawn and then 15 px skipped, starting at phase 0; width and intervals
    // are draw-scope pixels, not dp.
    val stroke =  Stroke(
        width = 2.0f,
        pathEffect = PathEffect.dashPathEffect(
            intervals = floatArrayOf(
                15f,
                15f
            ),
            phase = 0f
        )
    )
    val colors = MaterialTheme.casaColors
    val highlightColor = colors.textHighlightColor
    // The caller's modifier is chained after drawBehind, so the outline covers the box's full
    // size, including any padding the caller passes; the preview's 22.dp therefore adds space
    // inside the dashes.
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .wrapContentWidth()
            .wrapContentHeight()
            .drawBehind {
                drawRoundRect(
                    color = highlightColor,
                    cornerRadius = CornerRadius(100f, 100f),
                    style = stroke
                )
            }
            .then(modifier),
    ) {
        Row(
            modifier = Modifier.wrapContentWidth().wrapContentHeight().padding(horizontal = 22.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,

            ) {
            // This child alignment overrides the Row's Top alignment for the text alone.
            ChunkedAddressText(
                address,
                modifier = Modifier.align(Alignment.CenterVertically)
            )
        }
    }
}

@Composable
fun ChunkedAddressText(
    address: String,
    modifier: Modifier = Modifier
) {
    // The explicit fontSize, lineHeight and letterSpacing replace the h4 values, and the color
    // stays white whatever the theme.
    Text(
        modifier = modifier,
        text = buildChunkedAnnotatedAddressString(address),
        style = MaterialTheme.typography.h4,
        color = Color.White,
        textAlign = TextAlign.Center,
        fontSize = 16.sp,
        lineHeight = 27.sp,
        letterSpacing = (-0.5).sp
    )
}

@Preview
@Composable
fun ChunkedAddressPillPreview() {
    CasaTheme {
        Surface {
            ChunkedAddressPill(
                address = "tb1qexampleaddress000000000000000000000",
                modifier = Modifier.padding(22.dp)
            )
        }
    }
}
