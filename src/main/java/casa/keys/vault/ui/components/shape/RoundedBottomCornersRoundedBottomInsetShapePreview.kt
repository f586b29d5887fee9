/*
 * Previews the shape by clipping a 300 dp black square with an 8 dp shadow inside a white 600 dp
 * column. The JvmName puts this file's top-level function into the
 * RoundedBottomCornersRoundedBottomInsetShapeKt class.
 */
@file:JvmName("RoundedBottomCornersRoundedBottomInsetShapeKt")

package casa.keys.vault.ui.components.shape

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

@Composable
@Preview(
    name = "RoundedBottomCornersRoundedBottomInsetShape",
    showBackground = true
)
fun RoundedBottomCornersRoundedBottomInsetShapePreview() {
    Column(
        modifier = Modifier
            .height(600.dp)
            .background(Color.White)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .height(300.dp)
                .width(300.dp)
                .graphicsLayer {
                    shadowElevation = 8.dp.toPx()
                    // The layer scope supplies the density, so toPx turns the 48 dp corner radius
                    // and the 35 dp notch radius into the pixels that the shape draws in.
                    shape = RoundedBottomCornersRoundedBottomInsetShape(
                        48.dp.toPx(),
                        35.dp.toPx()
                    )
                    // Clipping makes the black background drawn after it follow the outline, notch
                    // included, instead of the square bounds.
                    clip = true
                }
                .background(Color.Black)
        ) { }
    }
}
